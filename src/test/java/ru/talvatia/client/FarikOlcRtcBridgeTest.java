/*
 * Tests profile parsing in the OLC bridge and start/stop results from both bridges. Parsing is
 * reached by reflection: a static parse method on the nested profile class builds an object, and
 * the test reads its private fields and its dnsHost method. The bridge tests check validation
 * messages, a start against a port with no listener, and a full start and stop with a
 * password-protected SOCKS section.
 */
package ru.talvatia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FarikOlcRtcBridgeTest {
	/**
	 * Calls the static parse method of the nested profile class by name, so the test needs no
	 * access to the type itself; setAccessible lets the call work whatever the declared access is.
	 */
	private static Object profile(String raw) throws Exception {
		Method parse = Class.forName("ru.talvatia.client.FarikOlcRtcBridge$OlcProfile").getDeclaredMethod("parse", String.class);
		parse.setAccessible(true);
		return parse.invoke(null, raw);
	}

	/**
	 * Reads a field by name from the object's own class only; getDeclaredField does not search
	 * superclasses.
	 */
	private static Object field(Object profile, String name) throws Exception {
		Field field = profile.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(profile);
	}

	private static String dnsHost(Object profile) throws Exception {
		Method dnsHost = profile.getClass().getDeclaredMethod("dnsHost");
		dnsHost.setAccessible(true);
		return (String) dnsHost.invoke(profile);
	}

	@Test
	public void profileSectionsQuotesAndAliases() throws Exception {
		// The sample covers several parser rules at once: a leading comment line, a top-level id
		// that must not win over room.id, a tab-indented section header, quotes stripped from
		// values, DC mapped to datachannel, an upper-case HOST key, and a bracketed IPv6 DNS
		// address whose port is dropped.
		Object p = profile("# c\nid: top-level\nroom:\n  id: \"room-9\"\n\tcrypto:\n  key: 'ab:cd'\nnet:\n  transport: DC\n  dns: [2001:db8::1]:53\nsocks:\n  HOST: 0.0.0.0\n");
		assertEquals("room-9", field(p, "roomId"));
		assertEquals("ab:cd", field(p, "keyHex"));
		assertEquals("datachannel", field(p, "transport"));
		assertEquals("0.0.0.0", field(p, "socksHost"));
		assertEquals("2001:db8::1", dnsHost(p));
		// Transport names are normalised: vp8 becomes vp8channel, an unknown name is only
		// lower-cased, and an empty quoted provider falls back to jitsi.
		assertEquals("vp8channel", field(profile("net:\n  transport: vp8\n"), "transport"));
		assertEquals("custom", field(profile("net:\n  transport: Custom\n"), "transport"));
		assertEquals("jitsi", field(profile("auth:\n  provider: ''\n"), "provider"));
	}

	@Test
	public void portAndVp8BoundsAndDnsHost() throws Exception {
		// 70000 is out of range and x is not a number, so both give the default 8808; 65535, the
		// top of the range, is kept.
		assertEquals(8808, field(profile("socks:\n  port: 70000\n"), "socksPort"));
		assertEquals(8808, field(profile("socks:\n  port: x\n"), "socksPort"));
		assertEquals(65535, field(profile("socks:\n  port: 65535\n"), "socksPort"));
		// fps 500 is capped at 120 and batch 0 gives 64; fps 0 gives 30, and batch_size is
		// accepted as another name for batch.
		Object vp8 = profile("vp8:\n  fps: 500\n  batch: 0\n");
		assertEquals(120, field(vp8, "vp8Fps"));
		assertEquals(64, field(vp8, "vp8BatchSize"));
		assertEquals(30, field(profile("vp8:\n  fps: 0\n"), "vp8Fps"));
		assertEquals(8, field(profile("vp8:\n  batch_size: 8\n"), "vp8BatchSize"));
		assertEquals("dns.example", dnsHost(profile("net:\n  dns: dns.example:53\n")));
		assertEquals("8.8.8.8", dnsHost(profile("net:\n  dns: '[]:53'\n")));
		assertEquals("fd00::53", dnsHost(profile("net:\n  dns: fd00::53\n")));
	}

	@Test
	public void cymetixFailsOnBadFdBadPortAndNoSocksServer() throws Exception {
		FarikCymeTixBridge bridge = new FarikCymeTixBridge();
		// The fd is checked before the port, so -1 reports the fd even though the port is valid;
		// ports 0 and 65536 are both out of range.
		assertEquals("TUN fd некорректный.", bridge.start(-1, "127.0.0.1", 1080).message);
		assertEquals("SOCKS port некорректный.", bridge.start(3, "127.0.0.1", 0).message);
		assertEquals("SOCKS port некорректный.", bridge.start(3, "", 65536).message);
		// Binding port 0 and closing the socket yields a free port with nothing listening on it.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// A blank host passes validation, but with no SOCKS server the start fails with the
		// prefixed message, and stop after a failed start reports that nothing is active.
		FarikCymeTixBridge.Result result = bridge.start(3, " ", closedPort);
		assertFalse(result.started);
		assertTrue(result.message, result.message.startsWith("cymetix не запустился: "));
		assertEquals("cymetix не активен.", bridge.stop().message);
	}

	@Test
	public void startChecksAListenerThatAsksForThePassword() {
		String raw = "room:\n  id: room-2\ncrypto:\n  key: 00\nsocks:\n  port: 18812\n  user: farik\n  pass: secret\n";
		FarikOlcRtcBridge.Result result = FarikOlcRtcBridge.start(org.robolectric.RuntimeEnvironment.getApplication(), raw, "c2");
		// stop runs before the assertion so the listener is torn down even when start did not
		// succeed.
		FarikOlcRtcBridge.stop();
		assertTrue(result.message, result.started);
	}
}
