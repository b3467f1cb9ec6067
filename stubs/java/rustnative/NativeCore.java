/*
 * Stand-in for the app's native core (a whole engine, not rebuilt), bound the way NativeBridge
 * calls it. Plain: "vpn.disconnect" releases the running NativeVpnService; "vpn.restore" and
 * "background.poll" answer ok (it holds no tunnel of its own); "background.push" shows the event
 * through the app's push display; any other command answers ok false. Commands and events are kept in the order they came.
 */
package rustnative;

import android.content.Context;

import core.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ru.talvatia.client.NativeVpnService;

public final class NativeCore {
	private static final List<String> RECEIVED = new ArrayList<>();
	private static Context context;

	private NativeCore() {}

	public static synchronized void start(Context appContext) {
		context = appContext;
	}

	public static String command(String name, String arguments) {
		record(name, arguments);
		try {
			JSONObject data = new JSONObject();
			switch (name) {
				case "vpn.disconnect":
					NativeVpnService service = NativeVpnService.existing();
					if (service != null) {
						service.awgStop();
						service.socksStop();
						service.closeTun();
						service.stopSelf();
					}
					break;
				case "vpn.restore":
				case "background.poll":
					break;
				case "background.push":
					JSONObject push = new JSONObject(arguments).getJSONObject("data");
					Map<String, String> event = new HashMap<>();
					for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
						String key = keys.next();
						event.put(key, push.getString(key));
					}
					data.put("notificationDisposition", SessionManager.showPushEvent(context, event) ? "posted" : "ignored");
					break;
				default:
					return new JSONObject().put("ok", false).put("error", "unknown command " + name).toString();
			}
			return new JSONObject().put("ok", true).put("data", data).toString();
		} catch (Exception e) {
			return "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
		}
	}

	public static void event(String name, String data) {
		record(name, data);
	}

	/** Every command and event as "name json", in the order they came. */
	public static synchronized List<String> received() {
		return new ArrayList<>(RECEIVED);
	}

	private static synchronized void record(String name, String data) {
		RECEIVED.add(name + " " + data);
	}
}
