/*
 * Stand-in for the host half of cymetix.Tunnel's native methods (the gomobile tun2socks module is
 * not served): a new tunnel gets the next reference number, and disconnect marks it stopped.
 */
package stub;

import cymetix.Tunnel;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Tunnel.class)
public class ShadowCymetixTunnel {
	private static final AtomicInteger NEXT_REFNUM = new AtomicInteger(1);
	private static final AtomicInteger RUNNING = new AtomicInteger();

	public static int running() {
		return RUNNING.get();
	}

	@Implementation
	protected static int __New() {
		RUNNING.incrementAndGet();
		return NEXT_REFNUM.getAndIncrement();
	}

	@Implementation
	protected void disconnect() {
		RUNNING.decrementAndGet();
	}
}
