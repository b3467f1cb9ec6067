/*
 * Exercises the background push worker against a local fake backend. Setup stores an API token,
 * builds a backend that serves an update payload and a notification list for that token, and
 * points the API base URL at it through a system property. The items array is shared with the
 * server, so changing it between runs changes what the worker fetches. Tests cover a full worker
 * run, push-token registration, the update-requirement rules, and inbox baselining by session.
 */
package ru.talvatia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import core.AppPreferences;
import core.SessionManager;
import core.VpnControl;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import stub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FarikPushWorkerTest {
	private Context context;
	private SharedPreferences vpnPrefs;
	private BackendServer server;
	private JSONArray items;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		vpnPrefs = context.getSharedPreferences("farik_vpn_prefs", Context.MODE_PRIVATE);
		// commit rather than apply, so the token is on disk before the worker reads it.
		vpnPrefs.edit().putString("api_token", "tok-1").commit();
		items = new JSONArray().put(item("n-1", "info")).put(item("n-2", "support_reply").put("ticket_id", "t-7"));
		// The backend maps each token to its list; any other token gets no list from this map.
		server = new BackendServer(0, new JSONObject()
				.put("app_update", new JSONObject().put("update", new JSONObject().put("latest_version_code", 5).put("latest_version", "2.0")))
				.put("tokens", new JSONObject().put("tok-1", items)));
		// The worker reads its base URL from this property, so it must be set before any run and
		// cleared in tearDown.
		System.setProperty("farik.api.baseUrl", server.baseUrl());
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("farik.api.baseUrl");
		// Clears Firebase instances so a later test can call initializeApp again without a
		// duplicate-app failure.
		com.google.firebase.FirebaseApp.clearInstancesForTest();
	}

	/**
	 * Builds an unread notification with a JSON null read_at, the state the sync treats as not yet
	 * read.
	 */
	private static JSONObject item(String id, String type) throws Exception {
		return new JSONObject().put("id", id).put("event_type", type).put("is_read", false).put("read_at", JSONObject.NULL);
	}

	/**
	 * Calls doWork directly on the calling thread; the executor is only what the builder needs.
	 */
	private ListenableWorker.Result run() {
		return TestWorkerBuilder.from(context, FarikPushWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
	}

	private ShadowNotificationManager notifications() {
		return shadowOf(context.getSystemService(NotificationManager.class));
	}

	/**
	 * String.valueOf turns a notification with no text into "null" instead of throwing.
	 */
	private List<String> shownTexts() {
		return notifications().getAllNotifications().stream()
				.map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))).collect(Collectors.toList());
	}

	@Test
	public void workerRunChecksUpdateAndSyncsInboxAgainstTheServer() throws Exception {
		// First run: code 5 becomes the required version and the update notice is the only
		// notification, because the two initial inbox items are taken as a baseline and not shown.
		assertTrue(run() instanceof ListenableWorker.Result.Success);
		assertEquals(5L, vpnPrefs.getLong("vpn_update_required_code", 0));
		assertEquals(5, new JSONObject(vpnPrefs.getString("app_update_json", "")).getInt("latest_version_code"));
		assertEquals(List.of("VPN отключён: доступна новая версия приложения."), shownTexts());

		// Replacing item 0 with an unread support reply for t-9 and giving n-2 a read_at makes the
		// next run show the t-9 message; the count of 2 is that message plus the update notice
		// still posted.
		items.put(0, item("n-3", "support_reply").put("ticket_id", "t-9"));
		items.getJSONObject(1).put("read_at", "2026-12-01T10:00:00Z");
		assertTrue(run() instanceof ListenableWorker.Result.Success);
		assertTrue(shownTexts().contains("Новое сообщение в обращении t-9"));
		assertEquals(2, notifications().size());

		// A token the backend has no list for still ends in Success.
		vpnPrefs.edit().putString("api_token", "unknown").commit();
		assertTrue(run() instanceof ListenableWorker.Result.Success);
		// The socket is closed before the run, so the connection is refused and the worker asks
		// for Retry.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("farik.api.baseUrl", "http://127.0.0.1:" + closed.getLocalPort());
		}
		assertTrue(run() instanceof ListenableWorker.Result.Retry);
	}

	@Test
	public void workerRunRegistersThePushTokenWithTheServer() throws Exception {
		// Test-only Firebase options so that a messaging token can be fetched during the run.
		com.google.firebase.FirebaseApp.initializeApp(context, new com.google.firebase.FirebaseOptions.Builder()
				.setApplicationId("1:1000:android:farik").setApiKey("farik-key").setProjectId("farik-vpn").build());
		AppPreferences push = AppPreferences.open(context, "farik_push");
		// Turning the inbox off must show up as inbox_enabled false in the registration while
		// enabled and support_enabled stay true.
		push.delegate.edit().putBoolean("inbox_enabled", false).commit();
		FarikPushWorker worker = TestWorkerBuilder.from(context, FarikPushWorker.class, Executors.newSingleThreadExecutor()).build();
		// Tasks.await refuses the main thread, and WorkManager never runs doWork there.
		assertTrue(Executors.newSingleThreadExecutor().submit(worker::doWork).get() instanceof ListenableWorker.Result.Success);
		// Exactly one registration is sent, and the binding id and bound session it reports are
		// stored back into the push preferences.
		assertEquals(1, server.registrations.size());
		JSONObject sent = server.registrations.get(0);
		assertEquals(SessionManager.installationId(context), sent.getString("installation_id"));
		assertEquals(com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().getResult(), sent.getString("token"));
		assertTrue(sent.getBoolean("enabled") && sent.getBoolean("support_enabled"));
		assertFalse(sent.getBoolean("inbox_enabled"));
		assertEquals(sent.getString("binding_id"), push.getString("binding_id", ""));
		assertEquals(SessionManager.currentSession(context), push.getString("bound_session", ""));
		assertTrue(push.delegate.getBoolean("registration_ok", false));
	}

	@Test
	public void updateStateStopsTheRightTunnelOrClearsTheRequirement() throws Exception {
		// Connected in qwdtt mode: code 42 is above the installed 41, so the requirement is
		// stored, a disconnect is sent to TalvaTiaService, the shared disconnect flag is raised,
		// and no notification is posted.
		vpnPrefs.edit().putBoolean("vpn_connected", true).putString("vpn_mode", "qwdtt").commit();
		FarikPushWorker.applyUpdateState(context, new JSONObject().put("latest_version_code", 42), "1.0", 41);
		assertEquals(42L, vpnPrefs.getLong("vpn_update_required_code", 0));
		assertEquals(TalvaTiaService.ACTION_DISCONNECT, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		assertTrue(VpnControl.consumeDisconnect());
		assertEquals(0, notifications().size());

		// Only the name is newer: the installed code plus one is required.
		vpnPrefs.edit().putString("vpn_mode", "").commit();
		// 1.10 is newer than 1.9 when compared number by number. With an empty mode the library
		// tunnel is stopped by clearing vpn_connected and no service is started, but a
		// notification is posted.
		FarikPushWorker.applyUpdateState(context, new JSONObject().put("latest_version", "1.10"), "1.9", 41);
		assertEquals(42L, vpnPrefs.getLong("vpn_update_required_code", 0));
		assertFalse("the tile's library tunnel is stopped", vpnPrefs.getBoolean("vpn_connected", true));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals(1, notifications().size());

		// When both code and name match what is installed, the stored requirement is removed.
		FarikPushWorker.applyUpdateState(context, new JSONObject().put("latest_version_code", 41).put("latest_version", "1.9"), "1.9", 41);
		assertFalse(vpnPrefs.contains("vpn_update_required_code"));
		vpnPrefs.edit().putLong("vpn_update_required_code", 50).commit();
		// enabled false removes the requirement even though the code of 50 is above the installed
		// 41.
		FarikPushWorker.applyUpdateState(context, new JSONObject().put("enabled", false).put("latest_version_code", 50), "1.9", 41);
		assertFalse(vpnPrefs.contains("vpn_update_required_code"));
		vpnPrefs.edit().putLong("vpn_update_required_code", 50).commit();
		// A payload with neither code nor name leaves the stored requirement of 50 as it was.
		FarikPushWorker.applyUpdateState(context, new JSONObject(), "1.9", 41);
		assertEquals(50L, vpnPrefs.getLong("vpn_update_required_code", 0));
	}

	@Test
	public void inboxSyncBaselinesThenShowsUnreadAndClearsRead() throws Exception {
		AppPreferences push = AppPreferences.open(context, "farik_push");
		String session = SessionManager.currentSession(context);
		// The item with a space in its id is appended to the shared items array at index 2, so the
		// next item added lands at index 3.
		JSONObject body = new JSONObject().put("notifications", items.put(item("bad id", "info")));
		// A session other than the current one is ignored, so no baseline is written.
		FarikPushWorker.syncNotifications(context, push, "other-session", body);
		assertEquals("", push.getString("baseline_session", ""));

		// The first sync for the current session binds it, creates a binding id and records the
		// baseline, and the unread items present now show nothing.
		FarikPushWorker.syncNotifications(context, push, session, body);
		assertEquals(session, push.getString("bound_session", ""));
		assertNotNull(push.getString("binding_id", null));
		assertEquals(session, push.getString("baseline_session", ""));
		assertEquals(0, notifications().size());

		// n-4 arrives after the baseline, so it is shown with the generic text.
		items.put(item("n-4", "info"));
		FarikPushWorker.syncNotifications(context, push, session, body);
		assertEquals(List.of("Новое уведомление"), shownTexts());
		FarikPushWorker.syncNotifications(context, push, session, body);
		assertEquals("a seen item is not shown again", 1, notifications().size());

		// Index 3 is n-4; once it is read its notification is removed.
		items.getJSONObject(3).put("is_read", true);
		FarikPushWorker.syncNotifications(context, push, session, body);
		assertEquals(0, notifications().size());
	}
}
