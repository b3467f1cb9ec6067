/*
 * The README's start: Robolectric stands for the Android host. It creates and resumes MainActivity
 * the way the launcher icon would, with the VPN device stand-ins of this folder, and prints what
 * the screen shows. Run: mvn -q test -Dtest=AppLauncher
 */
package stub;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.talvatia.client.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void start() {
		// Robolectric runs no start-up provider; on a device the manifest's one initializes WorkManager.
		WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("=== " + activity.getTitle() + " ===");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
			System.out.println(view.getClass().getSimpleName() + ": " + shown);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
		}
	}
}
