/*
 * Stand-in for Firebase Cloud Messaging's service side under Robolectric (FCM's servers can't be
 * reached here). getInstance needs the default FirebaseApp, as on a device; the first getToken
 * issues a registration token made from a random id, and later calls give the same one.
 */
package stub;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

@Implements(FirebaseMessaging.class)
public class ShadowFcmService {
	private static FirebaseMessaging instance;
	private static String token;
	private boolean autoInitEnabled;

	@Resetter
	public static synchronized void reset() {
		instance = null;
		token = null;
	}

	@Implementation
	protected static synchronized FirebaseMessaging getInstance() {
		// Throws IllegalStateException while the default FirebaseApp is not set up.
		FirebaseApp.getInstance();
		if (instance == null) instance = Shadow.newInstanceOf(FirebaseMessaging.class);
		return instance;
	}

	@Implementation
	protected void setAutoInitEnabled(boolean enabled) {
		autoInitEnabled = enabled;
	}

	@Implementation
	protected Task<String> getToken() {
		synchronized (ShadowFcmService.class) {
			if (token == null) token = UUID.randomUUID().toString().replace("-", "") + ":fcm";
			return Tasks.forResult(token);
		}
	}
}
