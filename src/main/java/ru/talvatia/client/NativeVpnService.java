/*
 * Runs the device VPN interface and drives two native tunnel engines over it: a SOCKS tunnel and a
 * GoBackend tunnel, each started from a JSON request. A caller gets the running instance through
 * existing or await, calls establish to open the tun interface, and only then calls socksStart or
 * awgStart, both of which throw without an open tun. Tunnel state (tun, socksTunnel, awgHandle and
 * the required-family flags) is guarded by the instance monitor. Every call into a native library
 * goes through that library's TransportThread. release stops both engines before closing the tun,
 * and it runs on revoke and on destroy.
 */
package ru.talvatia.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.system.OsConstants;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.amnezia.awg.GoBackend;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cymetix.Cymetix;

public final class NativeVpnService extends VpnService {
	private static final String CHANNEL = "farik_native_vpn";
	private static final int NOTIFICATION_ID = 1050;
	static final String DISCONNECT = "ru.talvatia.client.NATIVE_DISCONNECT";
	static final String WAKE = "ru.talvatia.client.NATIVE_WAKE";
	/**
	 * The live instance, set in onCreate and cleared in onDestroy under LOCK; volatile so
	 * lock-free readers such as existing see the latest value.
	 */
	private static volatile NativeVpnService current;
	// Each native library gets its own single thread, so its calls run in order on one thread.
	private static final TransportThread AWG_JNI = new TransportThread("FARIK-AWG-JNI");
	private static final TransportThread SOCKS_JNI = new TransportThread("FARIK-SOCKS-JNI");
	/**
	 * Monitor that await waits on; onCreate and onDestroy notify it whenever current changes.
	 */
	private static final Object LOCK = new Object();
	private ParcelFileDescriptor tun;
	private Object socksTunnel;
	/**
	 * Native tunnel handle, or -1 while that tunnel is off; every method treats any value below
	 * zero as stopped.
	 */
	private int awgHandle = -1;
	private volatile NativeRecoveryWake recoveryWake;
	/**
	 * Fresh random id on each successful establish and emptied by closeTun, so a caller can tell
	 * one tun interface from the next.
	 */
	private String tunGeneration = "";
	private JSONArray tunAddresses = new JSONArray();
	final String instanceId = UUID.randomUUID().toString();
	/**
	 * Families awgStart was told must end up with a bound socket; awgRebind checks the same flags
	 * again and awgStop clears both.
	 */
	private boolean awgRequireIpv4;
	private boolean awgRequireIpv6;

	private static void addPrefix(Builder builder, String value, boolean route) {
		int slash = value.lastIndexOf('/');
		if (slash <= 0)
			throw new IllegalArgumentException();
		String address = value.substring(0, slash);
		int prefix = Integer.parseInt(value.substring(slash + 1));
		if (route)
			builder.addRoute(address, prefix);
		else
			builder.addAddress(address, prefix);
	}

	public static NativeVpnService existing() {
		return current;
	}

	/**
	 * Returns what the wake helper's acquire returns, or 0 when there is no service or helper or
	 * when acquire throws, so callers get 0 instead of an exception.
	 */
	public static long holdNetworkRecovery() {
		NativeVpnService service = current;
		if (service == null || service.recoveryWake == null)
			return 0;
		try {
			return service.recoveryWake.acquire();
		} catch (RuntimeException ignored) {
			return 0;
		}
	}

	public static void completeNetworkRecovery(long deadlineElapsedMs) {
		NativeVpnService service = current;
		if (service != null && service.recoveryWake != null)
			service.recoveryWake.complete(deadlineElapsedMs);
	}

	/**
	 * Remaining time is recomputed after each wakeup: with timeoutMs 5000 and a wake after 2000
	 * ms, the next wait is about 3000 ms. Past the deadline it throws IllegalStateException, and
	 * an interrupt ends the wait with InterruptedException.
	 */
	public static NativeVpnService await(long timeoutMs) throws InterruptedException {
		long deadline = SystemClock.elapsedRealtime() + timeoutMs;
		synchronized (LOCK) {
			while (current == null) {
				long remaining = deadline - SystemClock.elapsedRealtime();
				if (remaining <= 0)
					throw new IllegalStateException();
				LOCK.wait(remaining);
			}
			return current;
		}
	}

	@Override public void onCreate() {
		super.onCreate();
		// The wake helper and the foreground notification are set up before current is published,
		// so a thread released from await finds both in place.
		recoveryWake = new NativeRecoveryWake((PowerManager) getSystemService(POWER_SERVICE));
		NativeBridge.initialize(this);
		foreground("Подготовка подключения");
		// Publishing and notifying under LOCK wakes every thread blocked in await.
		synchronized (LOCK) { current = this; LOCK.notifyAll(); }
		try {
			NativeBridge.event("service_created", new JSONObject().put("instance", instanceId));
		} catch (Exception ignored) {}
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or any action other than WAKE is treated as an Always-On
		// start and restores the connection; WAKE only reports the start.
		if (intent != null && DISCONNECT.equals(intent.getAction())) {
			NativeBridge.execute(NativeVpnService::disconnectCommand);
		} else {
			boolean alwaysOnStart = intent == null || !WAKE.equals(intent.getAction());
			JSONObject event = new JSONObject();
			try { event.put("alwaysOn", alwaysOnStart); } catch (Exception ignored) {}
			if (alwaysOnStart) NativeBridge.execute(NativeVpnService::restoreCommand);
			NativeBridge.event("service_start", event);
		}
		return START_STICKY;
	}

	private static void disconnectCommand() {
		NativeBridge.command("vpn.disconnect", new JSONObject());
	}

	private static void restoreCommand() {
		NativeBridge.command("vpn.restore", new JSONObject());
	}

	@Override public void onRevoke() {
		if (recoveryWake != null) recoveryWake.close();
		NativeBridge.event("vpn_revoked", new JSONObject());
		// Cleanup failures are swallowed so that stopSelf still runs after the VPN is taken away.
		try { release(); } catch (Exception ignored) {}
		stopSelf();
		super.onRevoke();
	}

	@Override public void onDestroy() {
		if (recoveryWake != null) recoveryWake.close();
		try { release(); } catch (Exception ignored) {}
		synchronized (LOCK) {
			// Clears current only if it still points here, so a newer instance created before this
			// one was destroyed stays published.
			if (current == this) current = null;
			LOCK.notifyAll();
		}
		try {
			NativeBridge.event("service_destroyed", new JSONObject().put("instance", instanceId));
		} catch (Exception ignored) {}
		super.onDestroy();
	}

	/**
	 * Stops the GoBackend tunnel, then the SOCKS tunnel, then closes the tun, so both engines stop
	 * before the fd they use is closed. Each step runs even if an earlier one threw, and the first
	 * failure is rethrown after all three have run.
	 */
	private synchronized void release() {
		Throwable failure = null;
		try { awgStop(); } catch (Throwable e) { failure = e; }
		try { socksStop(); } catch (Throwable e) { if (failure == null) failure = e; }
		try { closeTun(); } catch (Throwable e) { if (failure == null) failure = e; }
		if (failure != null)
			throw new IllegalStateException("Android transport cleanup failed", failure);
	}

	/**
	 * Returns the first public method, in getMethods order, whose name matches ignoring case and
	 * whose parameter count matches; parameter types are not compared.
	 */
	private static Method method(Class<?> type, String name, int parameters)
			throws NoSuchMethodException {
		for (Method method : type.getMethods()) {
			if (method.getName().equalsIgnoreCase(name) &&
					method.getParameterTypes().length == parameters) return method;
		}
		throw new NoSuchMethodException();
	}

	public synchronized JSONObject tunState() throws JSONException {
		return new JSONObject().put("interfaceUp", tun != null)
				.put("instance", instanceId)
				.put("tunGeneration", tunGeneration)
				.put("addresses", tunAddresses);
	}

	/**
	 * Requires "mtu", "addresses" and "routes"; all other keys are optional. Throws if a tun is
	 * already open, and throws if both app lists are non-empty, since the platform builder takes
	 * only one kind of list.
	 */
	public synchronized JSONObject establish(JSONObject request) throws JSONException {
		if (tun != null) throw new IllegalStateException();
		Builder builder = new Builder()
				.setSession(request.optString("session", "FARIK VPN"))
				.setMtu(request.getInt("mtu"))
				.setBlocking(true);
		JSONArray addresses = request.getJSONArray("addresses");
		for (int index = 0; index < addresses.length(); index++) {
			addPrefix(builder, addresses.getString(index), false);
		}
		JSONArray routes = request.getJSONArray("routes");
		for (int index = 0; index < routes.length(); index++) {
			addPrefix(builder, routes.getString(index), true);
		}
		JSONArray dns = request.optJSONArray("dns");
		if (dns != null) {
			for (int index = 0; index < dns.length(); index++) {
				builder.addDnsServer(dns.getString(index));
			}
		}
		JSONArray searchDomains = request.optJSONArray("searchDomains");
		if (searchDomains != null) {
			for (int index = 0; index < searchDomains.length(); index++) {
				builder.addSearchDomain(searchDomains.getString(index));
			}
		}
		JSONArray allow = request.optJSONArray("allowedApplications");
		JSONArray deny = request.optJSONArray("disallowedApplications");
		if (allow != null && deny != null && allow.length() > 0 && deny.length() > 0)
			throw new IllegalArgumentException();
		int accepted = 0;
		if (allow != null) for (int index = 0; index < allow.length(); index++) {
			// Packages that are not installed are skipped. If every listed allowed package is
			// missing, the method throws, because a builder with no allowed app routes all apps.
			try { builder.addAllowedApplication(allow.getString(index)); accepted++; }
			catch (PackageManager.NameNotFoundException ignored) {}
		}
		if (allow != null && allow.length() > 0 && accepted == 0)
			throw new IllegalStateException();
		if (deny != null) for (int index = 0; index < deny.length(); index++) {
			try { builder.addDisallowedApplication(deny.getString(index)); }
			catch (PackageManager.NameNotFoundException ignored) {}
		}
		// Lets traffic of a family with no tun address bypass the VPN instead of being blocked.
		if (request.optBoolean("allowIPv4", false)) builder.allowFamily(OsConstants.AF_INET);
		if (request.optBoolean("allowIPv6", false)) builder.allowFamily(OsConstants.AF_INET6);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			VpnBuilderApi.setMetered(builder, request.optBoolean("metered", false));
		Network initial = NativeBridge.network(request.optLong("networkHandle", 0));
		// A null list lets the system use the default network. It is set on the service before the
		// interface exists.
		setUnderlyingNetworks(initial == null ? null : new Network[]{initial});
		builder.setConfigureIntent(PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		tun = builder.establish();
		// establish yields null when the app is not prepared as the VPN, so no interface is
		// recorded.
		if (tun == null) throw new IllegalStateException();
		tunGeneration = UUID.randomUUID().toString();
		// Keep a copy of the requested address prefixes in their given order.
		tunAddresses = new JSONArray(addresses.toString());
		// Only the raw fd number is returned; the tun stays owned here and is closed in closeTun.
		return new JSONObject().put("fd", tun.getFd());
	}

	public synchronized JSONObject socksStart(JSONObject request) throws Exception {
		if (tun == null || socksTunnel != null) throw new IllegalStateException();
		// Calls the five-argument connectSocksTunnel on the SOCKS thread with the tun fd and the
		// request's host, port, user and password. A null result counts as failure and nothing is
		// stored.
		Object created = SOCKS_JNI.call(() ->
				method(Cymetix.class, "connectSocksTunnel", 5)
						.invoke(null, tun.getFd(), request.getString("host"),
								request.getInt("port"), request.getString("user"),
								request.getString("password")));
		if (created == null) throw new IllegalStateException();
		socksTunnel = created;
		return new JSONObject().put("running", true);
	}

	public synchronized void socksStop() throws Exception {
		if (socksTunnel == null) return;
		Object current = socksTunnel;
		SOCKS_JNI.call(() -> {
			disconnectTunnel(current);
			return null;
		});
		// Cleared only after disconnect returns, so if it throws, the tunnel stays recorded and a
		// later socksStop tries again.
		socksTunnel = null;
	}

	private static Object disconnectTunnel(Object tunnel) throws Exception {
		return method(tunnel.getClass(), "disconnect", 0).invoke(tunnel);
	}

	public synchronized JSONObject awgStart(JSONObject request) throws Exception {
		if (tun == null || awgHandle >= 0) throw new IllegalStateException();
		Network network = NativeBridge.network(request.getLong("networkHandle"));
		JSONObject path = NativeBridge.networkPath(network);
		awgRequireIpv4 = request.getBoolean("requireIpv4");
		awgRequireIpv6 = request.getBoolean("requireIpv6");
		// At least one of requireIpv4 or requireIpv6 must be true; otherwise no socket result
		// could satisfy requiredSocketsBound.
		if (!awgRequireIpv4 && !awgRequireIpv6) throw new IllegalArgumentException();
		int duplicated;
		try (ParcelFileDescriptor duplicate = ParcelFileDescriptor.dup(tun.getFileDescriptor())) {
			// The tun fd is duplicated and detached, so the native side gets its own descriptor
			// number while tun keeps the original. The wrapper's close does not touch the detached
			// copy.
			duplicated = duplicate.detachFd();
		}
		awgHandle = AWG_JNI.call(() -> awgTurnOn(request, duplicated));
		if (awgHandle < 0) {
			// A negative handle means the tunnel did not start; the flags are cleared so no stale
			// requirement remains.
			awgRequireIpv4 = false;
			awgRequireIpv6 = false;
			throw new IllegalStateException();
		}
		try {
			int[] sockets = AWG_JNI.call(() -> new int[] {
					GoBackend.awgGetSocketV4(awgHandle), GoBackend.awgGetSocketV6(awgHandle) });
			// Each socket is bound to the chosen network and protected so that its traffic goes
			// around the VPN. If a required family fails, or any step throws, the tunnel is turned
			// off before the exception is rethrown.
			boolean ipv4 = protectSocket(sockets[0], network);
			boolean ipv6 = protectSocket(sockets[1], network);
			if (!requiredSocketsBound(awgRequireIpv4, awgRequireIpv6, ipv4, ipv6))
				throw new IllegalStateException();
		} catch (Exception exception) {
			awgStop();
			throw exception;
		}
		return new JSONObject().put("running", true).put("networkPath", path);
	}

	private static Integer awgTurnOn(JSONObject request, int fd) throws JSONException {
		return GoBackend.awgTurnOn(request.optString("name", "FARIK"), fd, request.getString("settings"));
	}

	public synchronized void awgStop() throws Exception {
		if (awgHandle >= 0) {
			int handle = awgHandle;
			AWG_JNI.call(() -> {
				GoBackend.awgTurnOff(handle);
				return null;
			});
			// Reset only after awgTurnOff returns; if it throws, the handle is kept for another
			// attempt.
			awgHandle = -1;
		}
		// Cleared even when no tunnel was running.
		awgRequireIpv4 = false;
		awgRequireIpv6 = false;
	}

	public synchronized void closeTun() throws IOException {
		if (tun != null) {
			tun.close();
			tun = null;
		}
		tunGeneration = "";
		tunAddresses = new JSONArray();
	}

	public synchronized JSONObject awgStats() throws Exception {
		return new JSONObject()
				.put("running", awgHandle >= 0)
				.put("config",
						awgHandle >= 0 ? AWG_JNI.call(() -> GoBackend.awgGetConfig(awgHandle))
								: "");
	}

	/**
	 * Moves the running tunnel to a new network. It sets that network as underlying, reopens the
	 * bind, protects the fresh sockets and resets peers. Any nonzero native result or failed step
	 * throws IllegalStateException, and the tunnel is not stopped.
	 */
	public synchronized JSONObject awgRebind(JSONObject request) throws Exception {
		if (awgHandle < 0) throw new IllegalStateException();
		Network network = NativeBridge.network(request.getLong("networkHandle"));
		JSONObject path = NativeBridge.networkPath(network);
		if (network == null || !setUnderlyingNetworks(new Network[] { network }))
			throw new IllegalStateException();
		if (AWG_JNI.call(() -> GoBackend.awgReopenBind(awgHandle)) != 0)
			throw new IllegalStateException();
		int[] sockets = AWG_JNI.call(() -> new int[] {
				GoBackend.awgGetSocketV4(awgHandle), GoBackend.awgGetSocketV6(awgHandle) });
		boolean ipv4 = protectSocket(sockets[0], network);
		boolean ipv6 = protectSocket(sockets[1], network);
		if (!requiredSocketsBound(awgRequireIpv4, awgRequireIpv6, ipv4, ipv6) ||
				AWG_JNI.call(() -> GoBackend.awgResetPeers(awgHandle)) != 0)
			throw new IllegalStateException();
		// Send keepalives over the rebound sockets; the result is not checked.
		AWG_JNI.call(() -> {
			GoBackend.awgSendKeepalives(awgHandle);
			return null;
		});
		return new JSONObject().put("running", true).put("networkPath", path);
	}

	private boolean protectSocket(int socket, Network network) {
		// A negative number means that family has no socket, which counts as unbound.
		if (socket < 0) return false;
		try {
			if (network != null) {
				// fromFd wraps a duplicate of the socket fd. Closing the wrapper here leaves the
				// native socket open, while binding the duplicate binds the shared socket.
				try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.fromFd(socket)) {
					network.bindSocket(descriptor.getFileDescriptor());
				}
				// Once bound to the network, the socket counts as usable whatever protect() returns.
				protect(socket);
				return true;
			}
			// With no network, the result is just whether protect succeeded.
			return protect(socket);
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * Example: require IPv4 only, with IPv4 bound and IPv6 not bound, gives true. With both
	 * requirements false it returns false regardless of bindings.
	 */
	public static boolean requiredSocketsBound(boolean requireIpv4, boolean requireIpv6,
			boolean ipv4Bound, boolean ipv6Bound) {
		return (requireIpv4 || requireIpv6) &&
				(!requireIpv4 || ipv4Bound) &&
				(!requireIpv6 || ipv6Bound);
	}

	@SuppressWarnings("deprecation")
	public void foreground(String text) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			manager.createNotificationChannel(new NotificationChannel(
					CHANNEL, "FARIK VPN", NotificationManager.IMPORTANCE_LOW));
		PendingIntent open = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		// Request code 1 keeps this PendingIntent distinct from the open intent, which uses 0.
		PendingIntent disconnect = PendingIntent.getService(this, 1,
				new Intent(this, NativeVpnService.class).setAction(DISCONNECT),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
		builder.setSmallIcon(android.R.drawable.stat_sys_warning)
				.setContentTitle("FARIK VPN")
				.setContentText(text)
				.setContentIntent(open)
				.setOngoing(true)
				.addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,
						"Отключить", disconnect).build());
		startForeground(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Runs submitted work on one daemon thread per instance, so calls into one native library
	 * never overlap.
	 */
	public static final class TransportThread {
		private final ExecutorService executor;
		private volatile Thread owner;

		public TransportThread(String name) {
			executor = Executors.newSingleThreadExecutor(task -> {
				Thread created = new Thread(task, name);
				created.setDaemon(true);
				// Records the thread the executor creates, so call can recognise work that is
				// already on it.
				owner = created;
				return created;
			});
		}

		public final <T> T call(Callable<T> work) throws Exception {
			// Work from the owner thread runs inline; submitting it and waiting would block
			// forever, because the only worker thread is the one waiting.
			if (Thread.currentThread() == owner) return work.call();
			Future<T> future = executor.submit(work);
			// An interrupt does not abandon the native call. The caller keeps waiting until the
			// work finishes, then restores the interrupt flag.
			boolean interrupted = false;
			try {
				while (true) {
					try {
						return future.get();
					} catch (InterruptedException ignored) {
						interrupted = true;
					} catch (ExecutionException failed) {
						// Unwraps the task's failure so callers see the original exception or
						// error; any other Throwable is wrapped in IllegalStateException.
						Throwable cause = failed.getCause();
						if (cause instanceof Exception) throw (Exception) cause;
						if (cause instanceof Error) throw (Error) cause;
						throw new IllegalStateException("Native transport call failed",
								cause);
					}
				}
			} finally {
				if (interrupted) Thread.currentThread().interrupt();
			}
		}
	}

}
