/*
 * Derives the signed-in session as a SHA-256 hex hash of the api_token in the auth preferences. It
 * keeps push state (installation id, binding and seen event ids) in the push preferences, and
 * posts notifications. showPushEvent checks an event id, drops ids already in the seen set, posts
 * to the support or inbox channel with the id as tag, then records the id; clearNotification
 * cancels by that same tag. Methods that read and then write shared preference state are
 * synchronized on the class, so two callers cannot both pass the same check.
 */
package core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import ru.talvatia.client.R;

/**
 * The signed-in session, the push binding and the push notifications shown for it. The session is
 * the hash of the stored api_token; push state lives in the "farik_push" preferences.
 */
public final class SessionManager {
    private static final String AUTH_PREFS = "farik_vpn_prefs";
    private static final String PUSH_PREFS = "farik_push";
    private static final String KEY_SEEN = "seen_event_ids";
    private static final String CHANNEL_INBOX = "farik_inbox";
    private static final String CHANNEL_SUPPORT = "farik_support";
    private static final String CHANNEL_NOTICE = "farik_notices";
    /**
     * These ids pair with a tag in notify, so events with different ids coexist even on one
     * channel.
     */
    private static final int ID_INBOX = 3101;
    private static final int ID_SUPPORT = 3102;
    private static final int ID_NOTICE = 3103;

    private SessionManager() {}

    /**
     * A null token is hashed as the empty string, and the result is always 64 lowercase hex
     * characters.
     */
    public static String hashToken(String token) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((token == null ? "" : token).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // The mask turns a signed byte such as -1 into 255, printed as "ff"; %02x pads 10 to
            // "0a".
            for (byte value : digest) out.append(String.format("%02x", value & 0xff));
            return out.toString();
        } catch (Exception e) {
            // Every Java platform must provide SHA-256, so this only wraps the checked exception.
            throw new IllegalStateException("SHA-256 недоступен", e);
        }
    }

    public static String currentSession(Context context) {
        String token = AppPreferences.open(context, AUTH_PREFS).getString("api_token", "");
        // A missing token gives "" rather than the hash of "", so callers can treat an empty
        // result as signed out.
        return token.isEmpty() ? "" : hashToken(token);
    }

    /**
     * Push runs only where Firebase has been set up for the app.
     */
    public static boolean isPushAvailable(Context context) {
        return !FirebaseApp.getApps(context).isEmpty();
    }

    public static boolean isPushEnabled(Context context) {
        // Push counts as enabled until a false value is stored.
        return push(context).delegate.getBoolean("push_enabled", true);
    }

    /**
     * Synchronized so two first calls cannot store different UUIDs; apply updates the in-memory
     * copy at once, so the next call sees the stored id.
     */
    public static synchronized String installationId(Context context) {
        AppPreferences preferences = push(context);
        String id = preferences.getString("installation_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            new PreferencesEditor(preferences).putString("installation_id", id).apply();
        }
        return id;
    }

    /**
     * Keeps the backend's binding_id together with the session it was made for.
     */
    public static void saveBinding(Context context, String session, JSONObject binding) throws JSONException {
        // getString throws when binding_id is absent, before the editor stages or writes anything.
        new PreferencesEditor(push(context))
                .putString("binding_id", binding.getString("binding_id"))
                .putString("bound_session", session)
                .apply();
    }

    public static VpnState vpnState(Context context) {
        // A missing vpn_mode reads as "" and a missing vpn_connected reads as false, which gives
        // an inactive state.
        SharedPreferences prefs = context.getSharedPreferences(AUTH_PREFS, Context.MODE_PRIVATE);
        return new VpnState(prefs.getString("vpn_mode", ""), prefs.getBoolean("vpn_connected", false));
    }

    public static void showNotice(Context context, String text) {
        post(context, CHANNEL_NOTICE, "FARIK VPN", null, ID_NOTICE, "FARIK VPN", text);
    }

    /**
     * Same rule as the native push routing: 1 to 160 letters, digits, '_', '.', ':' or '-'.
     */
    public static boolean isValidEventId(String id) {
        // For example, "evt:42" passes, while "a b", "" and a 161-character id fail.
        return id != null && !id.isEmpty() && id.length() <= 160 && id.matches("[A-Za-z0-9_.:-]+");
    }

    /**
     * Posts the event's notification, tagged by its id, unless the event was seen already; support
     * replies and inbox items use their own channels. Returns whether it was posted.
     */
    public static synchronized boolean showPushEvent(Context context, Map<String, String> event) {
        String id = event.get("event_id");
        AppPreferences preferences = push(context);
        // An invalid or already-seen id returns false with nothing posted and nothing stored.
        if (!isValidEventId(id) || seen(preferences).contains(id)) return false;
        boolean support = "support".equals(event.get("kind"));
        if (support) {
            post(context, CHANNEL_SUPPORT, "Поддержка FARIK VPN", id, ID_SUPPORT, "Ответ поддержки", "Новое сообщение в обращении " + event.get("ticket_id"));
        } else {
            post(context, CHANNEL_INBOX, "Уведомления FARIK VPN", id, ID_INBOX, "FARIK VPN", "Новое уведомление");
        }
        // The id is recorded only after post returns, so an event whose post throws stays unseen.
        markSeen(preferences, id);
        return true;
    }

    public static synchronized void markSeen(AppPreferences preferences, String id) {
        Set<String> seen = seen(preferences);
        // The preferences are written only when the id is new, so repeating an id costs no write.
        if (seen.add(id)) preferences.delegate.edit().putStringSet(KEY_SEEN, seen).apply();
    }

    public static void clearNotification(Context context, String id) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Both ids are cancelled because the caller need not know whether the event was a support
        // reply or an inbox item; notices are left alone.
        manager.cancel(id, ID_SUPPORT);
        manager.cancel(id, ID_INBOX);
    }

    private static AppPreferences push(Context context) {
        return AppPreferences.open(context, PUSH_PREFS);
    }

    private static Set<String> seen(AppPreferences preferences) {
        // The copy is needed because the set that SharedPreferences returns must not be modified.
        return new HashSet<>(preferences.delegate.getStringSet(KEY_SEEN, new HashSet<>()));
    }

    private static void post(Context context, String channel, String channelName, String tag, int id, String title, String text) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel that already exists changes nothing but its name, so calling this on
        // every post is harmless.
        manager.createNotificationChannel(new NotificationChannel(channel, channelName, NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_notification_bell)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .build();
        // Notices pass a null tag, so each new notice replaces the previous one under ID_NOTICE.
        manager.notify(tag, id, notification);
    }
}
