/*
 * Stand-in for the AmneziaWG tunnel library's Config (not served): a .conf text with an
 * [Interface] and at least one [Peer] section.
 */
package org.amnezia.awg.config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Config {
	private final String text;

	private Config(String text) {
		this.text = text;
	}

	public static Config parse(InputStream stream) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		stream.transferTo(bytes);
		String text = bytes.toString(StandardCharsets.UTF_8);
		boolean hasInterface = false;
		boolean hasPeer = false;
		for (String line : text.split("\\r?\\n")) {
			String section = line.trim().toLowerCase();
			hasInterface |= section.equals("[interface]");
			hasPeer |= section.equals("[peer]");
		}
		if (!hasInterface) throw new IOException("Missing [Interface] section");
		if (!hasPeer) throw new IOException("Missing [Peer] section");
		return new Config(text);
	}

	public String toWgQuickString() {
		return text;
	}
}
