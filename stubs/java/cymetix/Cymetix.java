/*
 * Stand-in for the gomobile tun2socks module cymetix (not served). Its Go engine can't run here: a
 * connect checks that a SOCKS5 server answers at host:port and hands back the project's own
 * cymetix.Tunnel, whose native half is a Robolectric shadow (stubs/host).
 */
package cymetix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class Cymetix {
	private Cymetix() {}

	public static void touch() {}

	public static Tunnel ConnectSocksTunnel(int tunFd, String host, int port, boolean dnsFallback) throws Exception {
		return connect(tunFd, host, port, false);
	}

	public static Tunnel connectSocksTunnel(int tunFd, String host, int port, String user, String password) throws Exception {
		return connect(tunFd, host, port, user != null && !user.isEmpty());
	}

	private static Tunnel connect(int tunFd, String host, int port, boolean withPassword) throws Exception {
		if (tunFd < 0) throw new IllegalArgumentException("invalid tun fd " + tunFd);
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), 5_000);
			socket.setSoTimeout(5_000);
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			out.write(withPassword ? new byte[]{5, 2, 0, 2} : new byte[]{5, 1, 0});
			out.flush();
			int version = in.read();
			int method = in.read();
			if (version != 5 || method == 0xFF || method < 0) {
				throw new IOException("SOCKS5 server " + host + ":" + port + " did not accept the greeting");
			}
		}
		return new Tunnel();
	}
}
