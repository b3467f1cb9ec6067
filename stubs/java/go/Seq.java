/*
 * Stand-in for the gomobile runtime's go.Seq (not served): the reference counting that generated
 * wrappers such as cymetix.Tunnel call. Go-side objects are counted by refnum.
 */
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
	private static final Map<Integer, Integer> REFERENCES = new HashMap<>();

	private Seq() {}

	/** A Java wrapper of a Go-side object. */
	public interface Proxy {
		int incRefnum();
	}

	public static synchronized void trackGoRef(int refnum, Proxy proxy) {
		REFERENCES.merge(refnum, 1, Integer::sum);
	}

	public static synchronized void incGoRef(int refnum, Proxy proxy) {
		REFERENCES.merge(refnum, 1, Integer::sum);
	}
}
