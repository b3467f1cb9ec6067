/*
 * Stand-in for the AmneziaWG engine's static JNI calls (not served). The engine can't carry
 * traffic here: a turned-on tunnel holds its settings and real UDP sockets, one per address family
 * the machine can open, whose descriptors the caller protects.
 */
package org.amnezia.awg;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.channels.DatagramChannel;
import java.util.HashMap;
import java.util.Map;

public final class GoBackend {
	private static final Map<Integer, Engine> ENGINES = new HashMap<>();
	private static int nextHandle;

	private GoBackend() {}

	private static final class Engine {
		final String settings;
		DatagramChannel v4;
		DatagramChannel v6;
		int keepalives;

		Engine(String settings) {
			this.settings = settings;
		}

		void open() {
			v4 = bind(StandardProtocolFamily.INET, "0.0.0.0");
			v6 = bind(StandardProtocolFamily.INET6, "::");
		}

		void close() {
			for (DatagramChannel channel : new DatagramChannel[]{v4, v6}) {
				try {
					if (channel != null) channel.close();
				} catch (IOException ignored) {
				}
			}
			v4 = null;
			v6 = null;
		}
	}

	/**
	 * Settings are the engine's "key=value" lines; a text with no such line, or any other line,
	 * can't be read and gives -1.
	 */
	public static synchronized int awgTurnOn(String name, int tunFd, String settings) {
		if (tunFd < 0 || settings == null || !settings.contains("=")) return -1;
		for (String line : settings.split("\\r?\\n")) {
			if (!line.trim().isEmpty() && line.indexOf('=') <= 0) return -1;
		}
		Engine engine = new Engine(settings);
		engine.open();
		ENGINES.put(nextHandle, engine);
		return nextHandle++;
	}

	public static synchronized void awgTurnOff(int handle) {
		Engine engine = ENGINES.remove(handle);
		if (engine != null) engine.close();
	}

	public static synchronized int awgGetSocketV4(int handle) {
		Engine engine = ENGINES.get(handle);
		return engine == null ? -1 : fd(engine.v4);
	}

	public static synchronized int awgGetSocketV6(int handle) {
		Engine engine = ENGINES.get(handle);
		return engine == null ? -1 : fd(engine.v6);
	}

	public static synchronized String awgGetConfig(int handle) {
		Engine engine = ENGINES.get(handle);
		return engine == null ? "" : engine.settings;
	}

	/** Closes and reopens the tunnel's sockets; 0 on success. */
	public static synchronized int awgReopenBind(int handle) {
		Engine engine = ENGINES.get(handle);
		if (engine == null) return -1;
		engine.close();
		engine.open();
		return engine.v4 == null && engine.v6 == null ? -1 : 0;
	}

	public static synchronized int awgResetPeers(int handle) {
		return ENGINES.containsKey(handle) ? 0 : -1;
	}

	public static synchronized void awgSendKeepalives(int handle) {
		Engine engine = ENGINES.get(handle);
		if (engine != null) engine.keepalives++;
	}

	private static DatagramChannel bind(StandardProtocolFamily family, String any) {
		try {
			return DatagramChannel.open(family).bind(new InetSocketAddress(any, 0));
		} catch (Exception unavailable) {
			return null;
		}
	}

	private static int fd(DatagramChannel channel) {
		if (channel == null) return -1;
		try {
			Field descriptor = channel.getClass().getDeclaredField("fd");
			descriptor.setAccessible(true);
			Field number = FileDescriptor.class.getDeclaredField("fd");
			number.setAccessible(true);
			return number.getInt(descriptor.get(channel));
		} catch (Exception e) {
			return -1;
		}
	}
}
