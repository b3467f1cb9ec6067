/*
 * Polls the backend in the background for app updates and notifications, and registers the device
 * for push messages, all for the session tied to the stored API token. doWork first runs
 * checkAppUpdate, which may record a required version, stop the qwdtt VPN and raise an update
 * notice. It then runs syncNotifications, which shows or records notification items, and finally
 * sends the push token to the register endpoint and stores the outcome in the "registration_ok"
 * flag. A session value derived from the token is compared with the current session before each
 * write, so results that arrive after a logout or account switch are dropped.
 */
package ru.talvatia.client;

import api.ApiClient;

import core.ApiConfig;
import core.ApiResponse;
import core.AppPreferences;
import core.PinningDiagnostics;
import core.PreferencesEditor;
import core.SessionManager;
import core.UpdateNotifier;
import core.VpnControl;
import core.VpnState;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FarikPushWorker extends Worker {
    public FarikPushWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public final Result doWork() {
        Context context = getApplicationContext();
        AppPreferences authPreferences = AppPreferences.open(context, "farik_vpn_prefs");
        String token = authPreferences.getString("api_token", "");
        // With no token there is nothing to poll, so the work ends as successful instead of being
        // retried.
        if (token.isEmpty()) return Result.success();
        // The hashed token identifies the session; every later comparison with currentSession uses
        // this value.
        String session = SessionManager.hashToken(token);
        AppPreferences preferences = AppPreferences.open(context, "farik_push");
        ApiConfig config = ApiConfig.current();
        PinningDiagnostics pinningDiagnostics = new PinningDiagnostics(context, config);
        ApiClient api = new ApiClient(config, pinningDiagnostics);
        boolean apiAvailable = false;
        try {
            checkAppUpdate(context, api, session);
            ApiResponse notifications = api.get("/api/mobile/notifications?limit=100", token);
            // A rejected token is not retried, because a retry would fail the same way.
            if (notifications.statusCode == 401) return Result.success();
            // apiAvailable becomes true only when the notification sync actually ran, and it
            // decides between success and retry on the later early exits.
            if (notifications.success && session.equals(SessionManager.currentSession(context))) {
                syncNotifications(context, preferences, session, new JSONObject(notifications.body));
                apiAvailable = true;
            }
            if (!SessionManager.isPushAvailable(context)) return apiAvailable ? Result.success() : Result.retry();
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            // Auto-init follows the user's push setting, but the token is still fetched and
            // registered along with that setting.
            messaging.setAutoInitEnabled(SessionManager.isPushEnabled(context));
            // Blocks for at most 25 seconds; a timeout or failure throws and lands in the catch
            // block.
            String pushToken = Tasks.await(messaging.getToken(), 25L, TimeUnit.SECONDS);
            if (!session.equals(SessionManager.currentSession(context))) return Result.success();
            ApiResponse registration = api.post("/api/mobile/push/register", token, new JSONObject()
                    .put("installation_id", SessionManager.installationId(context))
                    .put("token", pushToken)
                    .put("enabled", SessionManager.isPushEnabled(context))
                    .put("support_enabled", preferences.delegate.getBoolean("support_enabled", true))
                    .put("inbox_enabled", preferences.delegate.getBoolean("inbox_enabled", true)).toString(), true);
            // Checked once more after the request, so nothing is written for a session that ended
            // meanwhile.
            if (!session.equals(SessionManager.currentSession(context))) return Result.success();
            if (registration.success) {
                SessionManager.saveBinding(context, session, new JSONObject(registration.body));
                PreferencesEditor editor = new PreferencesEditor(preferences);
                editor.delegate.putBoolean("registration_ok", true);
                editor.apply();
                return Result.success();
            }
            PreferencesEditor editor = new PreferencesEditor(preferences);
            editor.delegate.putBoolean("registration_ok", false);
            editor.apply();
            // These statuses are treated as final, so the job ends without a retry; any other
            // failure is retried.
            if (registration.statusCode == 401 || registration.statusCode == 400 || registration.statusCode == 404)
                return Result.success();
            return Result.retry();
        } catch (Exception ignored) {
            // The flag is cleared only while the session is unchanged, so a new session's state is
            // never overwritten.
            if (session.equals(SessionManager.currentSession(context))) {
                PreferencesEditor editor = new PreferencesEditor(preferences);
                editor.delegate.putBoolean("registration_ok", false);
                editor.apply();
            }
            return apiAvailable ? Result.success() : Result.retry();
        }
    }

    public static void checkAppUpdate(Context context, ApiClient api, String session) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From API 28 the long version code is read and cast to int; older releases use the
            // int field.
            int versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int) packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
            String version = packageInfo.versionName;
            // Sent with an empty token; the "_" timestamp makes each request URL distinct.
            ApiResponse response = api.get(
                    "/api/mobile/app-update/android?current_version="
                            + encodeQueryPart(version == null ? "" : version)
                            + "&current_version_code=" + Math.max(0, versionCode)
                            + "&_=" + System.currentTimeMillis(), "");
            // Errors from the request or from parsing are swallowed, so an update check never
            // stops the caller.
            if (response.success && session.equals(SessionManager.currentSession(context)))
                applyUpdateState(context, MainActivity.extractUpdateInfo(new JSONObject(response.body)), version, versionCode);
        } catch (Exception ignored) {
        }
    }

    /**
     * Yields an empty string if encoding fails, which leaves the parameter blank.
     */
    private static String encodeQueryPart(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception ignored) {
            return "";
        }
    }

    public static void applyUpdateState(Context context, JSONObject update, String version, int versionCode) {
        int requiredCode = update.optInt("latest_version_code", 0);
        // An update is required when the entry is enabled (the default) and either the server's
        // code or its version string is newer. Example: code 42 against installed 40 is required.
        boolean hasRequirement = update.optBoolean("enabled", true)
                && (requiredCode > versionCode
                || MainActivity.compareVersions(update.optString("latest_version", ""), version) > 0);
        if (hasRequirement) {
            AppPreferences preferences = AppPreferences.open(context, "farik_vpn_prefs");
            new PreferencesEditor(preferences)
                    .putString("app_update_json", update.toString())
                    .putLong("vpn_update_required_code", requiredCode > versionCode ? requiredCode : versionCode + 1L)
                    .apply();
            FarikAwgRecoveryService.onUpdateRequired(context);
            VpnState state = SessionManager.vpnState(context);
            // Only an active qwdtt connection is stopped here; prepareDisconnect runs before the
            // disconnect intent.
            if ("qwdtt".equals(state.mode) && state.active) {
                VpnControl.prepareDisconnect();
                context.startService(new Intent(context, TalvaTiaService.class).setAction(TalvaTiaService.ACTION_DISCONNECT));
            }
            UpdateNotifier.onUpdateRequired();
            // The text notice is shown only when the mode is not qwdtt.
            if (!"qwdtt".equals(state.mode))
                SessionManager.showNotice(context, "VPN отключён: доступна новая версия приложения.");
        } else if (!update.optBoolean("enabled", true) || requiredCode > 0 || !update.optString("latest_version", "").isEmpty()) {
            AppPreferences preferences = AppPreferences.open(context, "farik_vpn_prefs");
            new PreferencesEditor(preferences)
                    .remove("vpn_update_required_code")
                    .apply();
        }
    }

    public static void syncNotifications(Context context, AppPreferences preferences, String session, JSONObject body) {
        // Holding the SessionManager class monitor lets only one thread at a time run this session
        // check and write sequence.
        synchronized (SessionManager.class) {
            if (!session.equals(SessionManager.currentSession(context))) return;
            JSONArray items = body.optJSONArray("notifications");
            if (items == null) return;
            // Items are shown only after this session has completed a baseline pass; on the first
            // pass they are all just recorded as seen.
            boolean baseline = session.equals(preferences.getString("baseline_session", ""));
            // A new session gets a random binding id first; if saving it fails, the method returns
            // before recording anything or setting the baseline.
            if (!session.equals(preferences.getString("bound_session", "")))
                try {
                    SessionManager.saveBinding(context, session, new JSONObject()
                            .put("binding_id", UUID.randomUUID().toString()));
                } catch (Exception ignored) {
                    return;
                }
            // Walks the array from the last element to the first.
            for (int index = items.length() - 1; index >= 0; --index) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) continue;
                // Falls back to "notification_id" when "id" is absent; ids that fail validation
                // are skipped.
                String id = item.optString("id", item.optString("notification_id", ""));
                if (!SessionManager.isValidEventId(id)) continue;
                // Unread items of an already seen session are shown; everything else is only recorded.
                if (baseline && !item.optBoolean("is_read")
                        && (item.isNull("read_at") || item.optString("read_at", "").isEmpty())) {
                    HashMap<String, String> event = new HashMap<>();
                    boolean support = "support_reply".equals(item.optString("event_type"));
                    event.put("event_id", id);
                    event.put("binding_id", preferences.getString("binding_id", ""));
                    event.put("kind", support ? "support" : "inbox");
                    event.put("ticket_id", item.optString("ticket_id", ""));
                    SessionManager.showPushEvent(context, event);
                } else {
                    SessionManager.markSeen(preferences, id);
                    // Before the baseline there is nothing on screen to clear, so the clear runs
                    // only for a known session.
                    if (baseline) SessionManager.clearNotification(context, id);
                }
            }
            // Marks the session as having a baseline, so the next sync shows unread items.
            new PreferencesEditor(preferences)
                    .putString("baseline_session", session)
                    .apply();
        }
    }
}
