package cymetix;

import go.Seq;

import java.util.Arrays;

// Tunnel is a cymetix tunnel.
public final class Tunnel implements Seq.Proxy {
	static { Cymetix.touch(); }
	
	private final int refnum;
	
	// Wraps an existing Go-side reference.
	public Tunnel(int refnum) {
		this.refnum = refnum;
		// Registers this wrapper with Seq under the Go reference it holds.
		Seq.trackGoRef(refnum, this);
	}
	
	/**
	 * Every Tunnel equals every other, whatever its refnum; hashCode is constant to keep the two
	 * consistent.
	 */
	@Override public boolean equals(Object o) {
		return o instanceof Tunnel;
	}
	
	@Override public int hashCode() {
		return Arrays.hashCode(new Object[0]);
	}
	
	@Override public final int incRefnum() {
		// Counts one more Go-side reference before handing refnum out.
		Seq.incGoRef(refnum, this);
		return refnum;
	}
	
	@Override public String toString() {
		return "Tunnel{}";
	}
	
	// Creates a new Go-side Tunnel.
	public Tunnel() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}
	
	private static native int __New();
	
	//  Disconnect disconnects the tunnel.
	public native void disconnect();
}
