/*
 * Runs an Android VPN service that, on intent actions, brings up one of two tunnels or tears the
 * current one down. The first builds the interface from a parsed config and hands it to a native
 * engine bridge. The second starts the "Обход БС" module, builds the interface, then passes its
 * descriptor to the cymetix bridge with the module's SOCKS host and port. Start work runs on
 * background threads, while both start methods and stopVpn synchronize on the service, so a start
 * and a teardown never overlap and each start first tears down the previous tunnel. Static
 * volatile fields publish the second tunnel's progress and the service's liveness through the
 * static getters.
 */
package ru.talvatia.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TalvaTiaService extends VpnService {
    private static final String TAG = "TalvaTiaService";

    public static final String ACTION_CONNECT = "ru.talvatia.client.action.CONNECT";
    public static final String ACTION_CONNECT_OLCRTC = "ru.talvatia.client.action.CONNECT_OLCRTC";
    public static final String ACTION_DISCONNECT = "ru.talvatia.client.action.DISCONNECT";
    public static final String EXTRA_CONFIG_TEXT = "ru.talvatia.client.extra.CONFIG_TEXT";
    public static final String EXTRA_VPN_URL = "ru.talvatia.client.extra.VPN_URL";
    public static final String EXTRA_SPLIT_MODE = "ru.talvatia.client.extra.SPLIT_MODE";
    public static final String EXTRA_SPLIT_PACKAGES = "ru.talvatia.client.extra.SPLIT_PACKAGES";
    private static final String NOTIFICATION_CHANNEL_ID = "farik_vpn_status";
    private static final int NOTIFICATION_ID = 7007;

    public static final String EXTRA_OLCRTC_PROFILE = "ru.talvatia.client.extra.OLCRTC_PROFILE";
    public static final String EXTRA_OLCRTC_CONFIG_ID = "ru.talvatia.client.extra.OLCRTC_CONFIG_ID";
    public static final String EXTRA_SMART_ROUTES = "ru.talvatia.client.extra.SMART_ROUTES";
    public static final String EXTRA_OLCRTC_SOCKS_HOST = "ru.talvatia.client.extra.OLCRTC_SOCKS_HOST";
    public static final String EXTRA_OLCRTC_SOCKS_PORT = "ru.talvatia.client.extra.OLCRTC_SOCKS_PORT";

    /**
     * Static so other components can read them through the getters without a service instance, and
     * volatile because worker threads write them while other threads read them.
     */
    private static volatile boolean olcRtcVpnActive = false;
    private static volatile boolean olcRtcVpnFailed = false;
    private static volatile boolean olcRtcVpnStarting = false;
    private static volatile String olcRtcVpnStatus = "Обход БС VPN не активен.";
    /**
     * Set true in onCreate and on every start command, false in onDestroy and onRevoke.
     */
    private static volatile boolean serviceAlive = false;

    public static boolean isOlcRtcVpnActive() {
        return olcRtcVpnActive;
    }

    public static boolean isOlcRtcVpnFailed() {
        return olcRtcVpnFailed;
    }

    public static String olcRtcVpnStatus() {
        return olcRtcVpnStatus;
    }

    public static boolean isOlcRtcVpnStarting() {
        return olcRtcVpnStarting;
    }

    public static boolean isServiceAlive() {
        return serviceAlive;
    }

    /**
     * Written only inside the synchronized start methods and nulled by stopVpn before it closes
     * the descriptor, so the service owns it and closes it exactly once.
     */
    private ParcelFileDescriptor tunInterface;
    private FarikAwgEngineBridge engineBridge;
    private FarikCymeTixBridge cymeTixBridge;

    @Override
    public void onCreate() {
        super.onCreate();
        serviceAlive = true;
        Log.i(TAG, "TalvaTiaService created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        serviceAlive = true;
        // A null intent gives an empty action, which matches none of the actions below and ends in
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : "";

        if (ACTION_DISCONNECT.equals(action)) {
            // Cleared at once, so a CONNECT_OLCRTC that arrives while the teardown waits for the
            // lock is not refused.
            olcRtcVpnStarting = false;
            new Thread(() -> {
                stopVpn();
                stopForegroundCompat();
                stopSelf();
            }, "farik-vpn-service-disconnect").start();
            return START_NOT_STICKY;
        }

        if (ACTION_CONNECT_OLCRTC.equals(action)) {
            // A start thread is still running, so this request is refused; the flag is cleared in
            // the finally block of startOlcRtcVpn on every exit.
            if (olcRtcVpnStarting) {
                setOlcRtcVpnState(false, false, "Обход БС уже запускается.");
                return START_STICKY;
            }

            // The notification goes up on the main thread before any work, and later calls reuse
            // the same id, so only its text changes as the start advances.
            startVpnForeground("Подключение Обход БС...");

            String profile = intent.getStringExtra(EXTRA_OLCRTC_PROFILE);
            String configId = intent.getStringExtra(EXTRA_OLCRTC_CONFIG_ID);
            String splitMode = intent.getStringExtra(EXTRA_SPLIT_MODE);
            String splitPackages = intent.getStringExtra(EXTRA_SPLIT_PACKAGES);
            String smartRoutes = intent.getStringExtra(EXTRA_SMART_ROUTES);
            setOlcRtcVpnState(false, false, "Обход БС VPN-service получил команду запуска.");

            // Set before the thread starts, so a second intent handled in the meantime already
            // sees it.
            olcRtcVpnStarting = true;
            // Null extras become empty strings; note that smartRoutes is passed third, ahead of
            // the split arguments.
            new Thread(() -> startOlcRtcVpn(profile == null ? "" : profile, configId == null ? "" : configId, smartRoutes != null ? smartRoutes : "", splitMode == null ? "" : splitMode, splitPackages == null ? "" : splitPackages), "farik-olcrtc-vpn").start();
            return START_STICKY;
        }

        // Any other action is ignored and leaves the current tunnel as it is.
        if (!ACTION_CONNECT.equals(action)) {
            return START_NOT_STICKY;
        }

        startVpnForeground("Подключение FARIK VPN...");

        String configText = intent.getStringExtra(EXTRA_CONFIG_TEXT);
        String vpnUrl = intent.getStringExtra(EXTRA_VPN_URL);
        String splitMode = intent.getStringExtra(EXTRA_SPLIT_MODE);
        String splitPackages = intent.getStringExtra(EXTRA_SPLIT_PACKAGES);

        // startVpn is synchronized and waits for an "Обход БС" start still holding the lock, so it
        // runs off the main thread, as the disconnect does.
        new Thread(() -> startVpn(configText == null ? "" : configText, vpnUrl == null ? "" : vpnUrl, splitMode == null ? "" : splitMode, splitPackages == null ? "" : splitPackages), "farik-vpn-connect").start();
        return START_STICKY;
    }

    /**
     * Parses the config, then builds the interface with the config's MTU, address, DNS servers and
     * split rules. Routes from AllowedIPs are added only when the engine bridge is available and
     * the config is valid for it; otherwise no route is added and only a warning is logged.
     */
    private synchronized void startVpn(String configText, String vpnUrl, String splitMode, String splitPackages) {
        stopVpn();
        try {
            FarikAwgConfig config = FarikAwgConfig.parse(configText, vpnUrl);
            engineBridge = new FarikAwgEngineBridge();
            boolean engineAvailable = engineBridge.isAvailable();

            Builder builder = new Builder()
                    .setSession("FARIK VPN")
                    .setMtu(config.mtu());

            if (!addAddressFromConfig(builder, config)) {
                builder.addAddress("10.255.0.2", 32);
            }

            addDnsFromConfig(builder, config.dnsServers());
            applySplitTunnel(builder, splitMode, splitPackages);

            if (engineAvailable && config.isValidForEngine()) {
                addRoutesFromAllowedIps(builder, config.allowedIps());
            } else {
                Log.w(TAG, "FARIK VPN started in safe mode. " + engineBridge.statusText() + " " + config.validationText());
            }

            // establish() returns null when the app is not prepared as the device's VPN; the null
            // case undoes the foreground state.
            tunInterface = builder.establish();

            if (tunInterface == null) {
                Log.e(TAG, "VpnService establish() returned null");
                stopVpn();
                stopForegroundCompat();
                return;
            }

            // The engine starts only after establish(), because it needs the open TUN descriptor;
            // a failed start tears everything down.
            if (engineAvailable && config.isValidForEngine()) {
                boolean started = engineBridge.start(tunInterface, config);
                Log.i(TAG, "Native FARIK AWG engine start result=" + started);
                if (!started) {
                    stopVpn();
                    stopForegroundCompat();
                    stopSelf();
                    return;
                }
            }

            // Same notification id, so the connecting text is replaced.
            startVpnForeground("FARIK VPN подключен");
            Log.i(TAG, "FARIK VPN VpnService established. config=" + configText.length() + ", vpnUrl=" + vpnUrl.length() + ", splitMode=" + splitMode + ", splitPackages=" + splitPackages.length() + ", engineAvailable=" + engineAvailable);
        } catch (Throwable e) {
            Log.e(TAG, "Failed to start FARIK VPN service", e);
            stopVpn();
            stopForegroundCompat();
            stopSelf();
        }
    }

    private synchronized void startOlcRtcVpn(String profile, String configId, String smartRoutes, String splitMode, String splitPackages) {
        stopVpn();
        try {
            setOlcRtcVpnState(false, false, "Запускаю модуль Обход БС внутри Android VPN-service...");
            FarikOlcRtcBridge.setVpnServiceForSocketProtection(this);
            FarikOlcRtcBridge.Result moduleResult = FarikOlcRtcBridge.start(getApplicationContext(), profile, configId);
            if (!moduleResult.started) {
                Log.e(TAG, "Обход БС module start failed: " + moduleResult.message);
                stopVpn();
                // The failure state is written after stopVpn, because stopVpn resets the state to
                // "stopped, not failed" and would otherwise erase the message.
                setOlcRtcVpnState(false, true, moduleResult.message);
                stopForegroundCompat();
                stopSelf();
                return;
            }

            Builder builder = new Builder()
                    .setSession("FARIK VPN Обход БС")
                    .setMtu(1500)
                    .addAddress("10.44.0.2", 32);

            int routeCount = addOlcRtcRoutes(builder, smartRoutes);
            addOlcDnsServer(builder, FarikOlcRtcBridge.dnsHost());
            applyOlcRtcAppRouting(builder, splitMode, splitPackages);

            tunInterface = builder.establish();
            if (tunInterface == null) {
                Log.e(TAG, "Обход БС VpnService establish() returned null");
                stopVpn();
                setOlcRtcVpnState(false, true, "Android VpnService не выдал TUN interface для Обход БС.");
                stopForegroundCompat();
                stopSelf();
                return;
            }

            cymeTixBridge = new FarikCymeTixBridge();
            // cymetix gets the raw fd, while tunInterface keeps ownership; stopVpn stops cymetix
            // before closing the descriptor.
            FarikCymeTixBridge.Result cymeTixResult = cymeTixBridge.start(tunInterface.getFd(), FarikOlcRtcBridge.socksHost(), FarikOlcRtcBridge.socksPort());
            if (!cymeTixResult.started) {
                Log.e(TAG, "Обход БС cymetix start failed: " + cymeTixResult.message);
                stopVpn();
                setOlcRtcVpnState(false, true, cymeTixResult.message);
                stopForegroundCompat();
                stopSelf();
                return;
            }

            // For example, three smart routes and no split packages give "routes=smart:3,
            // split=off"; with packages present, split shows the mode string.
            String status = "FARIK VPN Обход БС VpnService established. socks=" + FarikOlcRtcBridge.socksHost() + ":" + FarikOlcRtcBridge.socksPort() + ", dns=" + FarikOlcRtcBridge.dnsHost() + ", routes=" + (routeCount > 0 ? "smart:" + routeCount : "full") + ", split=" + (splitPackages == null || splitPackages.trim().isEmpty() ? "off" : splitMode) + ", " + cymeTixBridge.statusText();
            setOlcRtcVpnState(true, false, status);
            startVpnForeground("Обход БС подключен");
            Log.i(TAG, status);
        } catch (Throwable e) {
            Log.e(TAG, "Failed to start FARIK VPN Обход БС service", e);
            stopVpn();
            setOlcRtcVpnState(false, true, "Failed to start Обход БС VPN-service: " + safeMessage(e));
            stopForegroundCompat();
            stopSelf();
        } finally {
            // Runs on every exit, including the early returns and the catch, so a failed start
            // never blocks the next one.
            olcRtcVpnStarting = false;
        }
    }

    /**
     * Teardown order: cymetix first because it reads the TUN fd, then the engine, the module and
     * socket protection, and the TUN is closed last. Each field is nulled before its stop call, so
     * a repeated call finds nothing left to stop. Each step has its own catch, so one failure
     * never skips the rest. Also called at the start of every start.
     */
    private synchronized void stopVpn() {
        // Any stop, including the one at the start of the AWG path, resets the shared state to
        // inactive and not failed.
        setOlcRtcVpnState(false, false, "Обход БС VPN остановлен.");

        FarikCymeTixBridge localCymeTixBridge = cymeTixBridge;
        cymeTixBridge = null;
        if (localCymeTixBridge != null) {
            try {
                localCymeTixBridge.stop();
            } catch (Throwable e) {
                Log.w(TAG, "Unable to stop cymetix", e);
            }
        }

        FarikAwgEngineBridge localEngine = engineBridge;
        engineBridge = null;
        if (localEngine != null) {
            try {
                localEngine.stop();
            } catch (Throwable e) {
                Log.w(TAG, "Unable to stop AWG engine", e);
            }
        }

        try {
            if (FarikOlcRtcBridge.isRunning()) {
                FarikOlcRtcBridge.stop();
            }
        } catch (Throwable e) {
            Log.w(TAG, "Unable to stop Обход БС module", e);
        }

        try {
            FarikOlcRtcBridge.clearVpnServiceForSocketProtection(this);
        } catch (Throwable e) {
            Log.w(TAG, "Unable to clear socket protection", e);
        }

        ParcelFileDescriptor localInterface = tunInterface;
        tunInterface = null;
        if (localInterface != null) {
            try {
                localInterface.close();
            } catch (Throwable e) {
                Log.w(TAG, "Unable to close VPN TUN interface", e);
            }
        }
    }

    /**
     * Creates the low-importance channel on API 26 and later (recreating an existing id only
     * updates it), builds an ongoing notification that opens the app's launch activity when one
     * exists, and promotes the service with it. Any exception is logged and the service carries on
     * without the notification.
     */
    private void startVpnForeground(String text) {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
                NotificationChannel channel = new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        "FARIK VPN",
                        NotificationManager.IMPORTANCE_LOW
                );
                channel.setDescription("Статус VPN-подключения FARIK VPN");
                manager.createNotificationChannel(channel);
            }

            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            PendingIntent openIntent = null;
            if (launchIntent != null) {
                // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
                openIntent = PendingIntent.getActivity(
                        this,
                        0,
                        launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
            }

            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
            } else {
                builder = new Notification.Builder(this);
            }

            builder
                    .setSmallIcon(R.drawable.ic_notification_bell)
                    .setContentTitle("FARIK VPN")
                    .setContentText(text == null || text.trim().isEmpty() ? "VPN активен" : text.trim())
                    .setOngoing(true)
                    .setShowWhen(false)
                    .setCategory(Notification.CATEGORY_SERVICE);

            if (openIntent != null) {
                builder.setContentIntent(openIntent);
            }

            startForeground(NOTIFICATION_ID, builder.build());
        } catch (Exception e) {
            Log.w(TAG, "Unable to start foreground VPN notification", e);
        }
    }

    private void stopForegroundCompat() {
        try {
            // STOP_FOREGROUND_REMOVE also removes the notification; failures are ignored because
            // teardown must go on.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception ignored) {
        }
    }
    /**
     * A null or blank status is stored as an empty string, and any other status is trimmed.
     */
    private static void setOlcRtcVpnState(boolean active, boolean failed, String status) {
        olcRtcVpnActive = active;
        olcRtcVpnFailed = failed;
        olcRtcVpnStatus = status == null || status.trim().isEmpty() ? "" : status.trim();
    }

    /**
     * Falls back to the throwable's toString when the message is null or blank, so a bare
     * IOException gives "java.io.IOException". Line breaks become spaces to keep the status on one
     * line.
     */
    private static String safeMessage(Throwable e) {
        String message = e == null ? "" : e.getMessage();
        if (message == null || message.trim().isEmpty()) {
            message = String.valueOf(e);
        }
        return message.replace('\n', ' ').replace('\r', ' ').trim();
    }

    @Override
    public void onDestroy() {
        // Teardown runs here too, so a system stop without a DISCONNECT still closes the interface
        // and stops the bridges.
        stopVpn();
        stopForegroundCompat();
        serviceAlive = false;
        Log.i(TAG, "TalvaTiaService destroyed");
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // Android calls this when the user revokes the VPN or another app's VPN takes over, so the
        // service cleans up and stops itself.
        Log.i(TAG, "Android revoked FARIK VPN service");
        stopVpn();
        stopForegroundCompat();
        serviceAlive = false;
        stopSelf();
        super.onRevoke();
    }

    /**
     * Outside only_selected mode the app disallows itself, so its own traffic, including the
     * module's, stays off the tunnel. In only_selected mode the Builder rejects mixing allowed and
     * disallowed apps, so the app is instead left out of the allowed list by the skip flag.
     */
    private void applyOlcRtcAppRouting(Builder builder, String splitMode, String splitPackages) {
        if (!"only_selected".equalsIgnoreCase(splitMode)) {
            disallowSelfForOlcRtc(builder);
        }
        applySplitTunnel(builder, splitMode, splitPackages, true);
    }

    private void applySplitTunnel(Builder builder, String splitMode, String splitPackages) {
        applySplitTunnel(builder, splitMode, splitPackages, false);
    }

    private void applySplitTunnel(Builder builder, String splitMode, String splitPackages, boolean skipCurrentPackage) {
        // No packages means no split rule, so every app goes through the tunnel.
        if (splitPackages == null || splitPackages.trim().isEmpty()) {
            return;
        }

        boolean onlySelected = "only_selected".equalsIgnoreCase(splitMode);
        // For example "a.b; ;c.d" yields the packages "a.b" and "c.d"; the blank entry is skipped.
        String[] items = splitPackages.split(";");
        for (String item : items) {
            String packageName = item == null ? "" : item.trim();
            if (packageName.isEmpty()) {
                continue;
            }
            // Keeps the app out of its own allowed list on the module path.
            if (skipCurrentPackage && packageName.equals(getPackageName())) {
                continue;
            }
            // A package that is not installed throws NameNotFoundException and is only logged, so
            // the remaining packages still apply.
            try {
                if (onlySelected) {
                    builder.addAllowedApplication(packageName);
                } else {
                    builder.addDisallowedApplication(packageName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Split tunneling package not found: " + packageName);
            } catch (Exception e) {
                Log.w(TAG, "Unable to apply split tunneling for: " + packageName, e);
            }
        }
    }

    /**
     * Adds each parsed smart route and counts the ones the builder accepted. When the list is
     * empty or none was accepted, the default route is added instead and 0 is returned, so the
     * tunnel never ends up with no route.
     */
    private int addOlcRtcRoutes(Builder builder, String smartRoutes) {
        List<String> routes = parseRouteList(smartRoutes);
        if (routes.isEmpty()) {
            builder.addRoute("0.0.0.0", 0);
            return 0;
        }

        int added = 0;
        for (String route : routes) {
            if (addRoute(builder, route)) {
                added++;
            }
        }

        if (added <= 0) {
            builder.addRoute("0.0.0.0", 0);
            return 0;
        }

        Log.i(TAG, "Обход БС smart routes applied: " + added);
        return added;
    }

    private List<String> parseRouteList(String value) {
        List<String> result = new ArrayList<>();
        if (value == null || value.trim().isEmpty()) {
            return result;
        }

        String[] parts = value.split("[,;\\s]+");
        for (String part : parts) {
            String item = part == null ? "" : part.trim();
            if (!item.isEmpty()) {
                result.add(item);
            }
        }
        return result;
    }

    private void addOlcDnsServer(Builder builder, String dnsHost) {
        String dns = dnsHost == null || dnsHost.trim().isEmpty() ? "8.8.8.8" : dnsHost.trim();
        if (dns.contains(":")) {
            dns = "8.8.8.8";
        }
        try {
            builder.addDnsServer(dns);
        } catch (Exception e) {
            Log.w(TAG, "Invalid Обход БС DNS server: " + dns, e);
            // If the builder rejects the host, the fallback is tried once and a second failure is
            // ignored.
            try {
                builder.addDnsServer("8.8.8.8");
            } catch (Exception ignored) {
            }
        }
    }

    private void disallowSelfForOlcRtc(Builder builder) {
        try {
            builder.addDisallowedApplication(getPackageName());
            Log.i(TAG, "Обход БС excluded FARIK app from its own VPN routing");
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Unable to exclude FARIK app from Обход БС VPN routing", e);
        } catch (Exception e) {
            Log.w(TAG, "Обход БС self-exclusion is not available on this device", e);
        }
    }

    private boolean addAddressFromConfig(Builder builder, FarikAwgConfig config) {
        try {
            String ip = config.addressIp();
            // IPv6 and empty addresses return false, which makes the caller use the fixed fallback
            // address.
            if (ip.isEmpty() || ip.contains(":")) {
                return false;
            }
            builder.addAddress(ip, config.addressPrefix());
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Invalid VPN address in config", e);
            return false;
        }
    }

    private void addDnsFromConfig(Builder builder, List<String> dnsServers) {
        if (dnsServers == null) {
            return;
        }
        for (String value : dnsServers) {
            if (value == null) {
                continue;
            }
            String dns = value.trim();
            // Blank and IPv6 entries are skipped, and a rejected server is logged without stopping
            // the loop, so the result may have no DNS server at all.
            if (dns.isEmpty() || dns.contains(":")) {
                continue;
            }
            try {
                builder.addDnsServer(dns);
            } catch (Exception e) {
                Log.w(TAG, "Invalid DNS in config: " + dns, e);
            }
        }
    }

    private void addRoutesFromAllowedIps(Builder builder, List<String> allowedIps) {
        // A missing or empty AllowedIPs routes everything; individual invalid entries are skipped
        // by addRoute.
        if (allowedIps == null || allowedIps.isEmpty()) {
            builder.addRoute("0.0.0.0", 0);
            return;
        }
        for (String cidr : allowedIps) {
            addRoute(builder, cidr);
        }
    }

    private boolean addRoute(Builder builder, String cidr) {
        if (cidr == null) {
            return false;
        }
        String value = cidr.trim();
        if (value.isEmpty() || value.contains(":")) {
            return false;
        }

        String address = value;
        int prefix = 32;
        int slash = value.indexOf('/');
        if (slash > 0) {
            address = value.substring(0, slash).trim();
            try {
                prefix = Integer.parseInt(value.substring(slash + 1).trim());
            } catch (Exception ignored) {
                prefix = 32;
            }
        }

        if (prefix < 0 || prefix > 32) {
            prefix = 32;
        }

        try {
            builder.addRoute(address, prefix);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Invalid route in AllowedIPs: " + value, e);
            return false;
        }
    }
}
