/*
 * Stand-in for the OlcRTC gomobile module (not served). Start opens a real SOCKS5 listener on the
 * listen host and the profile's port; it asks for the user name and password (RFC 1929) when Start
 * gets a user, else for no authentication. The module's WebRTC transport to remote rooms can't be
 * had here, so the listener answers each request itself: CONNECT gets a success reply, other
 * commands "command not supported", other address types "address type not supported", and the
 * connection then closes.
 */
package mobile;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class Mobile {
	private static String listenHost = "127.0.0.1";
	private static LogWriter logWriter;
	private static ServerSocket listener;
	private static Thread acceptThread;
	private static volatile String user = "";
	private static volatile String password = "";
	private static CountDownLatch ready = new CountDownLatch(1);

	private Mobile() {}

	public static void SetProviders() {}

	public static void SetDebug(boolean debug) {}

	public static void SetDNS(String dns) {}

	public static void SetTransport(String transport) {}

	public static synchronized void SetSocksListenHost(String host) {
		listenHost = host;
	}

	public static void SetVP8Options(long fps, long batchSize) {}

	public static void SetLivenessOptions(long intervalMs, long timeoutMs, long failures) {}

	/** The stand-in opens no outbound sockets, so there is nothing to protect. */
	public static void SetProtector(SocketProtector socketProtector) {}

	public static synchronized void SetLogWriter(LogWriter writer) {
		logWriter = writer;
	}

	public static void StartWithTransport(String provider, String transport, String roomId, String clientId,
			String keyHex, long socksPort, String socksUser, String socksPass) throws Exception {
		Start(provider, roomId, clientId, keyHex, socksPort, socksUser, socksPass);
	}

	public static synchronized void Start(String provider, String roomId, String clientId, String keyHex,
			long socksPort, String socksUser, String socksPass) throws Exception {
		Stop();
		if (roomId == null || roomId.isEmpty()) throw new IllegalArgumentException("room id is empty");
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName(listenHost), (int) socksPort));
		listener = server;
		user = socksUser == null ? "" : socksUser;
		password = socksPass == null ? "" : socksPass;
		Thread accept = new Thread(() -> serve(server), "olcrtc-socks");
		accept.setDaemon(true);
		accept.start();
		acceptThread = accept;
		log("olcrtc " + provider + " room " + roomId + ": SOCKS5 on " + listenHost + ":" + socksPort);
		ready.countDown();
	}

	public static void WaitReady(long timeoutMs) throws Exception {
		CountDownLatch latch;
		synchronized (Mobile.class) {
			latch = ready;
		}
		if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) throw new IllegalStateException("olcrtc not ready after " + timeoutMs + " ms");
	}

	public static synchronized void Stop() {
		if (listener != null) {
			try {
				listener.close();
			} catch (IOException ignored) {
			}
			listener = null;
			// A thread blocked in accept keeps the socket listening until it returns, so Stop
			// waits for it.
			try {
				acceptThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			log("olcrtc stopped");
		}
		ready = new CountDownLatch(1);
	}

	private static void serve(ServerSocket server) {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				Thread worker = new Thread(() -> answer(client), "olcrtc-socks-client");
				worker.setDaemon(true);
				worker.start();
			} catch (IOException closed) {
				return;
			}
		}
	}

	private static void answer(Socket client) {
		try (Socket socket = client) {
			socket.setSoTimeout(10_000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			if (in.readUnsignedByte() != 5) return;
			byte[] methods = new byte[in.readUnsignedByte()];
			in.readFully(methods);
			String wantedUser = user;
			String wantedPassword = password;
			int wanted = wantedUser.isEmpty() ? 0 : 2;
			boolean offered = false;
			for (byte method : methods) offered |= method == wanted;
			out.write(new byte[]{5, (byte) (offered ? wanted : 0xFF)});
			if (!offered) return;
			if (wanted == 2) {
				in.readUnsignedByte();
				byte[] name = new byte[in.readUnsignedByte()];
				in.readFully(name);
				byte[] secret = new byte[in.readUnsignedByte()];
				in.readFully(secret);
				boolean accepted = wantedUser.equals(new String(name, "UTF-8")) && wantedPassword.equals(new String(secret, "UTF-8"));
				out.write(new byte[]{1, (byte) (accepted ? 0 : 1)});
				if (!accepted) return;
			}
			int version = in.readUnsignedByte();
			int command = in.readUnsignedByte();
			in.readUnsignedByte();
			int type = in.readUnsignedByte();
			int addressLength = type == 1 ? 4 : type == 4 ? 16 : type == 3 ? in.readUnsignedByte() : -1;
			int reply = version != 5 ? 1 : addressLength < 0 ? 8 : command != 1 ? 7 : 0;
			if (addressLength >= 0) {
				byte[] address = new byte[addressLength];
				in.readFully(address);
				int port = in.readUnsignedShort();
				log("SOCKS5 request cmd=" + command + " " + (type == 3 ? new String(address, "UTF-8") : InetAddress.getByAddress(address).getHostAddress()) + ":" + port + " reply=" + reply);
			}
			out.write(new byte[]{5, (byte) reply, 0, 1, 0, 0, 0, 0, 0, 0});
			out.flush();
		} catch (IOException e) {
			log("SOCKS5 client error: " + e.getMessage());
		}
	}

	private static void log(String line) {
		LogWriter writer = logWriter;
		if (writer != null) writer.WriteLog(line);
	}
}
