/*
 * Stand-in for the OlcRTC gomobile module's callback interface (not served): keeps a socket out of
 * the VPN tunnel.
 */
package mobile;

public interface SocketProtector {
	boolean Protect(long fd);
}
