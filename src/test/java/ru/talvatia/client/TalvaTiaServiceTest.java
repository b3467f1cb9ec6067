/*
 * Starts TalvaTiaService with Robolectric's ServiceController using connect intents: plain config
 * text, or an olcRtc profile. It then reads the established VPN interface from ShadowVpnBuilder
 * and counts cymetix tunnels with ShadowCymetixTunnel. ShadowVpnBuilder is reset before each test,
 * and the controller is destroyed after it. Connection work finishes off the test thread, so
 * checks go through waitFor, which also runs the main looper. The status strings are compared
 * exactly.
 */
package ru.talvatia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.net.Socket;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stub.ShadowCymetixTunnel;
import stub.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
public class TalvaTiaServiceTest {
	static final String CONF = "[Interface]\nPrivateKey = cHJpdmF0ZQ==\nAddress = 10.8.0.2/24\nDNS = 1.1.1.1\nMTU = 1380\n"
			+ "Jc = 4\nJmin = 40\nJmax = 70\nH1 = 1\n\n[Peer]\nPublicKey = cHVibGlj=\nEndpoint = 203.0.113.5:51820\nAllowedIPs = 0.0.0.0/0\n";
	/**
	 * The SOCKS port is 18808. Other tests replace it with 18809 or 18811, so each olcRtc start
	 * listens on its own port.
	 */
	static final String PROFILE = "auth:\n  provider: jitsi\nroom:\n  id: room-1\ncrypto:\n  key: 00112233\nsocks:\n  port: 18808\n";
	private ServiceController<TalvaTiaService> controller;

	@Before
	public void setUp() {
		ShadowVpnBuilder.reset();
	}

	@After
	public void tearDown() {
		if (controller != null) controller.destroy();
	}

	/**
	 * Uses start id 1. The controller is kept so that tearDown destroys the service even when an
	 * assertion fails.
	 */
	private TalvaTiaService start(Intent intent) {
		controller = Robolectric.buildService(TalvaTiaService.class, intent).create().startCommand(0, 1);
		return controller.get();
	}

	/**
	 * Runs up to 1000 rounds of about 10 ms each, running pending main-looper tasks on every
	 * round. If the condition never comes true, the final assert fails without a message.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * ParcelFileDescriptor.getFd throws IllegalStateException once the descriptor is closed, which
	 * this uses as a test for being closed.
	 */
	static boolean closed(ParcelFileDescriptor tun) {
		try {
			tun.getFd();
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}

	/**
	 * Waits for all three effects: the tun is closed, the service has stopped itself, and it has
	 * left the foreground.
	 */
	private void disconnect(TalvaTiaService service, ParcelFileDescriptor tun) throws InterruptedException {
		service.onStartCommand(new Intent(service, TalvaTiaService.class).setAction(TalvaTiaService.ACTION_DISCONNECT), 0, 2);
		waitFor(() -> closed(tun) && shadowOf(service).isStoppedBySelf() && shadowOf(service).isForegroundStopped());
	}

	@Test
	public void awgConnectFromMainScreenThenDisconnect() throws Exception {
		Intent intent = MainActivityTest.press(MainActivityTest.launch(), R.id.connect_button, CONF);
		TalvaTiaService service = start(intent);
		waitFor(() -> "FARIK VPN подключен".equals(shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText()));
		ShadowVpnBuilder tun = ShadowVpnBuilder.lastEstablished();
		assertEquals(List.of("10.8.0.2/24"), tun.addresses);
		assertEquals(1380, tun.mtu);
		assertEquals(List.of("1.1.1.1"), tun.dnsServers);
		assertTrue("safe mode: no routes", tun.routes.isEmpty());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(R.drawable.ic_notification_bell, notification.getSmallIcon().getResId());
		disconnect(service, tun.tun);
	}

	@Test
	public void brokenConfigFallsBackAndRevokeReleases() throws Exception {
		TalvaTiaService service = start(new Intent().setAction(TalvaTiaService.ACTION_CONNECT).putExtra(TalvaTiaService.EXTRA_CONFIG_TEXT, "[Peer]\nAllowedIPs = 10.0.0.0/8"));
		waitFor(() -> ShadowVpnBuilder.lastEstablished() != null);
		ShadowVpnBuilder tun = ShadowVpnBuilder.lastEstablished();
		assertEquals(List.of("10.255.0.2/32"), tun.addresses);
		assertEquals(1280, tun.mtu);
		assertTrue(tun.routes.isEmpty());
		service.onRevoke();
		assertTrue(closed(tun.tun));
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(TalvaTiaService.isServiceAlive());
	}

	@Test
	public void splitPackagesThatAreNotInstalledAreSkipped() throws Exception {
		start(new Intent().setAction(TalvaTiaService.ACTION_CONNECT).putExtra(TalvaTiaService.EXTRA_CONFIG_TEXT, CONF)
				.putExtra(TalvaTiaService.EXTRA_SPLIT_MODE, "only_selected")
				.putExtra(TalvaTiaService.EXTRA_SPLIT_PACKAGES, "ru.talvatia.client; ;com.not.installed"));
		waitFor(() -> ShadowVpnBuilder.lastEstablished() != null);
		assertEquals(List.of("ru.talvatia.client"), ShadowVpnBuilder.lastEstablished().allowedApplications);
	}

	@Test
	public void olcRtcConnectFromMainScreenThenDisconnect() throws Exception {
		Intent intent = MainActivityTest.press(MainActivityTest.launch(), R.id.olcrtc_button, PROFILE);
		assertEquals(TalvaTiaService.ACTION_CONNECT_OLCRTC, intent.getAction());
		TalvaTiaService service = start(intent);
		waitFor(() -> !TalvaTiaService.isOlcRtcVpnStarting());
		// The status is passed as the assertion message, so a failure shows the text.
		assertTrue(TalvaTiaService.olcRtcVpnStatus(), TalvaTiaService.isOlcRtcVpnActive());
		assertTrue(TalvaTiaService.olcRtcVpnStatus().startsWith("FARIK VPN Обход БС VpnService established. socks=127.0.0.1:18808, dns=8.8.8.8, routes=full, split=off, cymetix запущен"));
		ShadowVpnBuilder tun = ShadowVpnBuilder.lastEstablished();
		assertEquals(List.of("10.44.0.2/32"), tun.addresses);
		assertEquals(1500, tun.mtu);
		assertEquals(List.of("0.0.0.0/0"), tun.routes);
		assertEquals(List.of("ru.talvatia.client"), tun.disallowedApplications);
		assertEquals(1, ShadowCymetixTunnel.running());

		disconnect(service, tun.tun);
		assertEquals(0, ShadowCymetixTunnel.running());
		assertFalse(FarikOlcRtcBridge.isRunning());
		assertThrows(java.io.IOException.class, () -> new Socket("127.0.0.1", 18808).close());
	}

	@Test
	public void olcRtcSmartRoutesAndOnlySelectedApps() throws Exception {
		android.content.pm.PackageInfo browser = new android.content.pm.PackageInfo();
		browser.packageName = "com.example.browser";
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(browser);
		start(new Intent().setAction(TalvaTiaService.ACTION_CONNECT_OLCRTC).putExtra(TalvaTiaService.EXTRA_OLCRTC_PROFILE, PROFILE.replace("18808", "18809"))
				.putExtra(TalvaTiaService.EXTRA_SMART_ROUTES, "1.2.3.0/24, 5.6.7.8;bad/x ::1/128")
				.putExtra(TalvaTiaService.EXTRA_SPLIT_MODE, "only_selected")
				.putExtra(TalvaTiaService.EXTRA_SPLIT_PACKAGES, "ru.talvatia.client;com.example.browser"));
		waitFor(() -> !TalvaTiaService.isOlcRtcVpnStarting());
		assertTrue(TalvaTiaService.olcRtcVpnStatus(), TalvaTiaService.olcRtcVpnStatus().contains("routes=smart:2, split=only_selected"));
		ShadowVpnBuilder tun = ShadowVpnBuilder.lastEstablished();
		assertEquals(List.of("1.2.3.0/24", "5.6.7.8/32"), tun.routes);
		assertEquals(List.of("com.example.browser"), tun.allowedApplications);
		assertTrue(tun.disallowedApplications.isEmpty());
	}

	@Test
	public void olcRtcProfileWithoutRoomFailsAndTheScreenShowsWhy() throws Exception {
		MainActivity activity = MainActivityTest.launch();
		start(MainActivityTest.press(activity, R.id.olcrtc_button, PROFILE.replace("  id: room-1\n", "")));
		waitFor(() -> !TalvaTiaService.isOlcRtcVpnStarting());
		assertTrue(TalvaTiaService.isOlcRtcVpnFailed());
		assertNull(ShadowVpnBuilder.lastEstablished());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		String status = ((android.widget.TextView) activity.findViewById(R.id.status_text)).getText().toString();
		assertTrue(status, status.contains("room.id пустой"));
	}

	@Test
	public void connectsWhileAnObhodStartIsInFlightNeitherRestartItNorBlock() throws Exception {
		Intent olcRtc = new Intent().setAction(TalvaTiaService.ACTION_CONNECT_OLCRTC).putExtra(TalvaTiaService.EXTRA_OLCRTC_PROFILE, PROFILE.replace("18808", "18811"));
		TalvaTiaService service;
		Thread plainConnect;
		// Holding the bridge's lock keeps the first start's worker inside the service lock.
		synchronized (FarikOlcRtcBridge.class) {
			service = start(olcRtc);
			// The worker thread waits to be BLOCKED, which proves it is stuck on the bridge lock,
			// so the following checks happen while the first start is in flight.
			waitFor(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("farik-olcrtc-vpn") && t.getState() == Thread.State.BLOCKED));
			service.onStartCommand(olcRtc, 0, 2);
			assertEquals("Обход БС уже запускается.", TalvaTiaService.olcRtcVpnStatus());
			plainConnect = new Thread(() -> service.onStartCommand(new Intent().setAction(TalvaTiaService.ACTION_CONNECT).putExtra(TalvaTiaService.EXTRA_CONFIG_TEXT, CONF), 0, 3));
			plainConnect.start();
			// The join is limited to 3 s. A thread still alive after that means onStartCommand
			// waited on the stuck start.
			plainConnect.join(3000);
			assertFalse("onStartCommand waited for the Обход БС start", plainConnect.isAlive());
		}
		// Once the lock is released, the plain connect is what remains: the last interface has
		// CONF's address, and olcRtc is not active.
		waitFor(() -> ShadowVpnBuilder.lastEstablished() != null && ShadowVpnBuilder.lastEstablished().addresses.contains("10.8.0.2/24"));
		assertFalse(TalvaTiaService.isOlcRtcVpnActive());
	}
}
