/*
 * Stand-in for the VPN device under Robolectric: VpnService's socket protection and underlying
 * networks, which the platform hands to its network stack. Protected descriptors are kept.
 */
package stub;

import android.net.Network;
import android.net.VpnService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowVpnDevice extends ShadowVpnService {
	private static final List<Integer> PROTECTED = new ArrayList<>();

	public static synchronized List<Integer> protectedSockets() {
		return new ArrayList<>(PROTECTED);
	}

	@Implementation
	protected boolean protect(int socket) {
		if (socket < 0) return false;
		synchronized (ShadowVpnDevice.class) {
			PROTECTED.add(socket);
		}
		return true;
	}

	@Implementation
	protected boolean setUnderlyingNetworks(Network[] networks) {
		return true;
	}
}
