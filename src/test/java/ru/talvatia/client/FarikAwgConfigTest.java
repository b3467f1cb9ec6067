package ru.talvatia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class FarikAwgConfigTest {
	@Test
	public void parsesSectionsCaseCrlfCommentsAndEquals() {
		FarikAwgConfig config = FarikAwgConfig.parse("Address = 9.9.9.9/32\r\n[INTERFACE]\r\n# comment\r\n; other\r\naddress = 10.8.0.2/24, fd00::2/64\r\n"
				+ "PrivateKey = abc=\r\nMTU = 1380\r\nJc = 4\r\n[Other]\r\nEndpoint = 1.1.1.1:1\r\n[peer]\r\nPublicKey = pub==\r\nEndpoint = 203.0.113.5:51820\r\n"
				+ "AllowedIPs = 0.0.0.0/0, ,10.0.0.0/8\r\n", "");
		assertEquals("10.8.0.2", config.addressIp());
		assertEquals(24, config.addressPrefix());
		assertEquals("abc=", config.interfaceValue("privatekey"));
		assertEquals("pub==", config.peerValue("PublicKey"));
		assertEquals("203.0.113.5:51820", config.endpoint());
		// The blank item between commas is dropped and the surrounding spaces are trimmed.
		assertEquals(List.of("0.0.0.0/0", "10.0.0.0/8"), config.allowedIps());
		assertEquals(1380, config.mtu());
		assertTrue(config.isValidForEngine());
		assertEquals("Конфиг выглядит корректно для передачи в FARIK VPN engine.", config.validationText());
		assertTrue(config.summary(), config.summary().contains("AmneziaWG параметры: 1 шт."));
	}

	@Test
	public void mtuAndPrefixOutsideBoundsFallBack() {
		// MTU is kept from 576 to 1500 inclusive; 575, 1501 and non-numbers fall back to 1280.
		assertEquals(1280, FarikAwgConfig.parse("[Interface]\nMTU = 575", "").mtu());
		assertEquals(576, FarikAwgConfig.parse("[Interface]\nMTU = 576", "").mtu());
		assertEquals(1500, FarikAwgConfig.parse("[Interface]\nMTU = 1500", "").mtu());
		assertEquals(1280, FarikAwgConfig.parse("[Interface]\nMTU = 1501", "").mtu());
		assertEquals(1280, FarikAwgConfig.parse("[Interface]\nMTU = big", "").mtu());
		// A prefix from 1 to 32 is kept; 0, 33 or no prefix give 32.
		assertEquals(32, FarikAwgConfig.parse("[Interface]\nAddress = 10.0.0.1/0", "").addressPrefix());
		assertEquals(32, FarikAwgConfig.parse("[Interface]\nAddress = 10.0.0.1/33", "").addressPrefix());
		assertEquals(1, FarikAwgConfig.parse("[Interface]\nAddress = 10.0.0.1/1", "").addressPrefix());
		assertEquals(32, FarikAwgConfig.parse("[Interface]\nAddress = 10.0.0.1", "").addressPrefix());
	}

	@Test
	public void emptyVpnUrlOnlyAndIncompleteConfigsWarn() {
		FarikAwgConfig urlOnly = FarikAwgConfig.parse("  ", "vpn://abc");
		assertEquals(List.of("API вернул только vpn:// ссылку. Для внутреннего FARIK VPN нужен обычный .conf текст."), urlOnly.warnings);
		assertFalse(urlOnly.isValidForEngine());
		// Null text and URL are accepted, and they give the single empty-config bullet.
		assertEquals("• Конфиг пустой.", FarikAwgConfig.parse(null, null).validationText());

		FarikAwgConfig peerless = FarikAwgConfig.parse("[Interface]\nAddress = 10.0.0.2/32\nPrivateKey = k", "");
		assertFalse(peerless.isValidForEngine());
		assertTrue(peerless.warnings.contains("Не найден блок [Peer]."));
		assertTrue(peerless.warnings.contains("Не найден Endpoint в [Peer]."));
		assertTrue(peerless.warnings.contains("Не найдены AmneziaWG параметры Jc/Jmin/Jmax/S/H/I. Возможно это обычный WireGuard-конфиг."));
		// Each warning line of the validation text starts with a bullet.
		assertTrue(peerless.validationText().startsWith("• "));
		assertTrue(peerless.summary().contains("Endpoint: не найден"));
	}
}
