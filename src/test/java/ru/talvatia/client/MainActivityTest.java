/*
 * Checks the main activity's connect and disconnect buttons, the background work it schedules, and
 * its static version helpers. The launch helper sets up a test WorkManager before creating the
 * activity, and the press helper types a config, clicks a button, grants the VPN consent request
 * and returns the service intent that follows.
 */
package ru.talvatia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static MainActivity launch() {
		// The test WorkManager must exist before setup, since the activity enqueues work while it
		// starts.
		WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Types the text, presses the button and grants VPN consent; returns the service intent. */
	static Intent press(MainActivity activity, int button, String text) {
		((EditText) activity.findViewById(R.id.config_text)).setText(text);
		// The click asks for VPN consent; answering it with RESULT_OK is what lets the service
		// start.
		activity.findViewById(button).performClick();
		Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	@Test
	public void connectSavesConfigAndStartsServiceWithIt() throws Exception {
		MainActivity activity = launch();
		// The activity enqueues unique work named farik_push_sync that needs a connected network.
		androidx.work.WorkInfo push = androidx.work.WorkManager.getInstance(activity).getWorkInfosForUniqueWork("farik_push_sync").get().get(0);
		assertEquals(androidx.work.NetworkType.CONNECTED, push.getConstraints().getRequiredNetworkType());
		Intent started = press(activity, R.id.connect_button, "[Interface]\nAddress = 10.8.0.2/24");
		assertEquals(TalvaTiaService.ACTION_CONNECT, started.getAction());
		assertEquals(TalvaTiaService.class.getName(), started.getComponent().getClassName());
		assertEquals("[Interface]\nAddress = 10.8.0.2/24", started.getStringExtra(TalvaTiaService.EXTRA_CONFIG_TEXT));
		android.content.SharedPreferences prefs = activity.getSharedPreferences("farik_vpn_prefs", Context.MODE_PRIVATE);
		assertEquals("[Interface]\nAddress = 10.8.0.2/24", prefs.getString("selected_config_text", ""));
		assertTrue(prefs.getBoolean("vpn_connected", false));
		assertEquals("qwdtt", prefs.getString("vpn_mode", ""));
		String status = ((android.widget.TextView) activity.findViewById(R.id.status_text)).getText().toString();
		// The status lists parsed fields and warnings; this config has an address but no [Peer]
		// block.
		assertTrue(status, status.contains("Address: 10.8.0.2/24") && status.contains("• Не найден блок [Peer]."));

		activity.findViewById(R.id.disconnect_button).performClick();
		assertEquals(TalvaTiaService.ACTION_DISCONNECT, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		// Disconnect sends the disconnect action and clears vpn_connected.
		assertEquals(false, prefs.getBoolean("vpn_connected", true));
	}

	@Test
	public void versionsCompareNumberByNumber() throws Exception {
		// Versions compare as numbers per segment, so 1.10 > 1.9; missing segments count as zero,
		// so 1.0 equals 1 and 2.0.1 beats 2; empty and null are equal.
		assertEquals(1, MainActivity.compareVersions("1.10", "1.9"));
		assertEquals(-1, MainActivity.compareVersions("1.9", "1.10"));
		assertEquals(0, MainActivity.compareVersions("1.0", "1"));
		assertEquals(1, MainActivity.compareVersions("2.0.1", "2"));
		assertEquals(0, MainActivity.compareVersions("", null));
		// 1.2-beta still compares above 1.1.
		assertEquals(1, MainActivity.compareVersions("1.2-beta", "1.1"));

		JSONObject update = new JSONObject().put("latest_version", "1.2");
		// The update object is returned as the same instance whether it sits under update, under
		// data, or is the top-level object.
		assertSame(update, MainActivity.extractUpdateInfo(new JSONObject().put("update", update)));
		assertSame(update, MainActivity.extractUpdateInfo(new JSONObject().put("data", update)));
		assertSame(update, MainActivity.extractUpdateInfo(update));
	}
}
