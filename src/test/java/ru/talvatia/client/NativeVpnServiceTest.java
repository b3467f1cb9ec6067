/*
 * Runs the native VPN service under Robolectric with stub builder, device and native-core shadows.
 * Tests cover the always-on start and the notification disconnect, TUN creation from a JSON
 * request, AWG start, stats and rebind, a SOCKS tunnel, input validation, and the transport
 * thread, recovery wake lock and await helpers. The controller kept by create is destroyed in
 * tearDown so the service's static instance does not reach the next test.
 */
package ru.talvatia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowPowerManager;

import rustnative.NativeCore;
import stub.ShadowVpnBuilder;
import stub.ShadowVpnDevice;

@RunWith(RobolectricTestRunner.class)
public class NativeVpnServiceTest {
	private ServiceController<NativeVpnService> controller;

	@After
	public void tearDown() {
		// Destroying the service clears its static instance; a test that destroys it itself sets
		// controller to null first.
		if (controller != null) controller.destroy();
	}

	private NativeVpnService create() {
		controller = Robolectric.buildService(NativeVpnService.class).create();
		return controller.get();
	}

	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times about 10 ms apart, roughly five seconds, draining the main looper
		// each pass so posted work can finish.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static JSONObject tunRequest() throws Exception {
		// One IPv4 and one IPv6 address with full-length prefixes, an IPv4 default route and one
		// DNS server.
		return new JSONObject().put("mtu", 1280)
				.put("addresses", new JSONArray().put("10.7.0.2/32").put("fd00::2/128"))
				.put("routes", new JSONArray().put("0.0.0.0/0"))
				.put("dns", new JSONArray().put("1.1.1.1"));
	}

	@Test
	public void alwaysOnStartAndDisconnect() throws Exception {
		NativeVpnService service = create();
		int before = NativeCore.received().size();
		// A null intent stands for a system start, which is reported to the native core as
		// alwaysOn true.
		service.onStartCommand(null, 0, 1);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Подготовка подключения", shadowOf(notification).getContentText());
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// The size taken before the start limits the check to messages sent by this start.
		waitFor(() -> NativeCore.received().stream().anyMatch(line -> line.startsWith("vpn.restore")));
		List<String> received = NativeCore.received().subList(before, NativeCore.received().size());
		assertTrue(received.contains("service_start {\"alwaysOn\":true}"));
		assertTrue(NativeCore.received().stream().anyMatch(line -> line.startsWith("service_created")));

		// The WAKE action counts as a normal start and is reported with alwaysOn false.
		service.onStartCommand(new Intent(NativeVpnService.WAKE), 0, 2);
		assertTrue(NativeCore.received().get(NativeCore.received().size() - 1).equals("service_start {\"alwaysOn\":false}"));

		service.establish(tunRequest());
		assertTrue(service.tunState().getBoolean("interfaceUp"));
		assertEquals("Отключить", notification.actions[0].title.toString());
		// Sending the notification's first action intent back to the service tears the TUN down
		// and stops the service.
		service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 3);
		waitFor(() -> !tunUp(service) && shadowOf(service).isStoppedBySelf());
	}

	/**
	 * Turns the checked JSON exception into an AssertionError so the check can run inside a
	 * lambda.
	 */
	private static boolean tunUp(NativeVpnService service) {
		try {
			return service.tunState().getBoolean("interfaceUp");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void establishAwgStartStatsAndRelease() throws Exception {
		NativeVpnService service = create();
		assertSame(service, NativeVpnService.existing());
		int fd = service.establish(tunRequest()).getInt("fd");
		assertEquals(ShadowVpnBuilder.lastEstablished().tun.getFd(), fd);
		ShadowVpnBuilder tun = ShadowVpnBuilder.lastEstablished();
		// The builder receives the IPv6 address in expanded form, while the TUN state reports it
		// as requested.
		assertEquals(List.of("10.7.0.2/32", "fd00:0:0:0:0:0:0:2/128"), tun.addresses);
		assertEquals(List.of("0.0.0.0/0"), tun.routes);
		JSONObject state = service.tunState();
		assertEquals("[\"10.7.0.2\\/32\",\"fd00::2\\/128\"]", state.getJSONArray("addresses").toString());
		// The generation is non-empty while the TUN is up; a second establish before closing
		// throws.
		assertNotEquals("", state.getString("tunGeneration"));
		assertThrows(IllegalStateException.class, () -> service.establish(tunRequest()));

		String settings = "private_key=abc\nlisten_port=0\n";
		// Handle 0 with IPv4 required starts the device, which protects its sockets, and stats
		// echo the settings back.
		JSONObject running = service.awgStart(new JSONObject().put("networkHandle", 0).put("requireIpv4", true).put("requireIpv6", false).put("settings", settings));
		assertTrue(running.getBoolean("running"));
		assertFalse(ShadowVpnDevice.protectedSockets().isEmpty());
		JSONObject stats = service.awgStats();
		assertTrue(stats.getBoolean("running"));
		assertEquals(settings, stats.getString("config"));

		int protectedBefore = ShadowVpnDevice.protectedSockets().size();
		android.net.Network network = ShadowNetwork.newInstance(100);
		// Rebinding to another network protects further sockets.
		JSONObject rebound = service.awgRebind(new JSONObject().put("networkHandle", network.getNetworkHandle()));
		assertTrue(rebound.getBoolean("running"));
		assertTrue(ShadowVpnDevice.protectedSockets().size() > protectedBefore);

		mobile.Mobile.SetSocksListenHost("127.0.0.1");
		// A SOCKS listener is started on 18810 so socksStart has a server to reach; stopping both
		// brings the tunnel count back.
		mobile.Mobile.Start("jitsi", "room-1", "client", "00", 18810, "", "");
		int tunnels = stub.ShadowCymetixTunnel.running();
		assertTrue(service.socksStart(new JSONObject().put("host", "127.0.0.1").put("port", 18810).put("user", "").put("password", "")).getBoolean("running"));
		assertEquals(tunnels + 1, stub.ShadowCymetixTunnel.running());
		service.socksStop();
		mobile.Mobile.Stop();
		assertEquals(tunnels, stub.ShadowCymetixTunnel.running());
		int closedPort;
		try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
			closedPort = closed.getLocalPort();
		}
		JSONObject noServer = new JSONObject().put("host", "127.0.0.1").put("port", closedPort).put("user", "u").put("password", "p");
		// With nothing on the port the ConnectException comes back wrapped in an
		// InvocationTargetException.
		assertTrue(assertThrows(java.lang.reflect.InvocationTargetException.class, () -> service.socksStart(noServer)).getCause() instanceof java.net.ConnectException);

		service.awgStop();
		service.closeTun();
		assertFalse(service.awgStats().getBoolean("running"));
		assertFalse(service.tunState().getBoolean("interfaceUp"));
		// Once the TUN is closed the generation is empty again, and destroying the service clears
		// its static instance.
		assertEquals("", service.tunState().getString("tunGeneration"));
		controller.destroy();
		controller = null;
		assertNull(NativeVpnService.existing());
	}

	@Test
	public void requiredSocketsBoundNeedsEachRequiredFamily() {
		// Read as two required flags then two bound flags: needing IPv4 with only IPv4 bound
		// passes, needing both with only IPv4 bound fails, needing neither fails, and needing only
		// IPv6 with IPv6 bound passes.
		assertTrue(NativeVpnService.requiredSocketsBound(true, false, true, false));
		assertFalse(NativeVpnService.requiredSocketsBound(true, true, true, false));
		assertFalse(NativeVpnService.requiredSocketsBound(false, false, true, true));
		assertTrue(NativeVpnService.requiredSocketsBound(false, true, false, true));
	}

	@Test
	public void establishRefusesBadPrefixesAndMixedAppLists() throws Exception {
		NativeVpnService service = create();
		// An address with no prefix, a non-numeric prefix, and allowed and disallowed lists
		// together are each refused.
		assertThrows(IllegalArgumentException.class, () -> service.establish(tunRequest().put("addresses", new JSONArray().put("10.7.0.2"))));
		assertThrows(NumberFormatException.class, () -> service.establish(tunRequest().put("routes", new JSONArray().put("0.0.0.0/x"))));
		assertThrows(IllegalArgumentException.class, () -> service.establish(tunRequest()
				.put("allowedApplications", new JSONArray().put("ru.talvatia.client"))
				.put("disallowedApplications", new JSONArray().put("com.other"))));
		// Every allowed package missing: refused rather than routing all apps.
		assertThrows(IllegalStateException.class, () -> service.establish(tunRequest().put("allowedApplications", new JSONArray().put("com.missing.app"))));
		// None of the refused requests brings the interface up.
		assertFalse(service.tunState().getBoolean("interfaceUp"));
	}

	@Test
	public void awgStartRefusesUnreadableSettingsAndNoFamily() throws Exception {
		NativeVpnService service = create();
		service.establish(tunRequest());
		JSONObject request = new JSONObject().put("networkHandle", 0).put("requireIpv4", true).put("requireIpv6", false);
		// With neither family required the request is refused as invalid; unreadable settings fail
		// when applied.
		assertThrows(IllegalArgumentException.class, () -> service.awgStart(new JSONObject(request.toString()).put("requireIpv4", false).put("settings", "a=b")));
		assertThrows(IllegalStateException.class, () -> service.awgStart(new JSONObject(request.toString()).put("settings", "not settings")));
		assertFalse(service.awgStats().getBoolean("running"));
		// Rebind with no running device is refused.
		assertThrows(IllegalStateException.class, () -> service.awgRebind(new JSONObject().put("networkHandle", 0)));
	}

	@Test
	public void transportThreadRunsInlineOnItsThreadAndUnwrapsFailures() throws Exception {
		NativeVpnService.TransportThread thread = new NativeVpnService.TransportThread("test-transport");
		// The nested call runs inline on the transport thread instead of queueing behind itself,
		// so both calls see the thread's own name.
		String name = thread.call(() -> thread.call(() -> Thread.currentThread().getName()));
		assertEquals("test-transport", name);
		java.io.IOException failure = new java.io.IOException("native failed");
		// A checked failure is rethrown as the same instance, not wrapped, and Errors such as
		// StackOverflowError also reach the caller.
		assertSame(failure, assertThrows(java.io.IOException.class, () -> thread.call(() -> { throw failure; })));
		assertThrows(StackOverflowError.class, () -> thread.call(() -> { throw new StackOverflowError(); }));
	}

	@Test
	public void recoveryWakeReleasesOnlyForTheCurrentDeadline() {
		PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
		NativeRecoveryWake wake = new NativeRecoveryWake(power);
		// Each acquire returns a later deadline, and only completing the latest one releases the
		// lock.
		long first = wake.acquire();
		long second = wake.acquire();
		assertTrue(second > first);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		wake.complete(first);
		assertTrue(lock.isHeld());
		wake.complete(second);
		assertFalse(lock.isHeld());
		wake.acquire();
		// close releases the lock, and any acquire after it throws.
		wake.close();
		assertFalse(lock.isHeld());
		assertThrows(IllegalStateException.class, wake::acquire);
	}

	@Test
	public void awaitWaitsForTheService() throws Exception {
		AtomicReference<NativeVpnService> found = new AtomicReference<>();
		Thread waiter = new Thread(() -> {
			try {
				// await blocks on another thread until create makes the service, then returns it.
				found.set(NativeVpnService.await(5_000));
			} catch (InterruptedException ignored) {
			}
		});
		waiter.start();
		NativeVpnService service = create();
		waiter.join(5_000);
		assertSame(service, found.get());
		// Once the service exists, even a 1 ms wait returns it at once.
		assertSame(service, NativeVpnService.await(1));
		// Holding recovery returns a positive deadline, and completing that deadline releases the
		// wake lock.
		long deadline = NativeVpnService.holdNetworkRecovery();
		assertTrue(deadline > 0);
		NativeVpnService.completeNetworkRecovery(deadline);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
