/*
 * Stand-in for the VPN device under Robolectric: a shadow of VpnService.Builder that keeps what
 * the service configured, checks it as the platform does (numeric addresses, prefix bounds,
 * installed packages, allowed and disallowed lists not mixed) and on establish() hands back a
 * working descriptor (one end of a pipe) in place of the TUN interface.
 */
package stub;

import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
	private static ShadowVpnBuilder lastEstablished;

	@RealObject private VpnService.Builder realBuilder;
	public String session = "";
	public int mtu;
	public boolean blocking;
	public final List<String> addresses = new ArrayList<>();
	public final List<String> routes = new ArrayList<>();
	public final List<String> dnsServers = new ArrayList<>();
	public final List<String> searchDomains = new ArrayList<>();
	public final List<String> allowedApplications = new ArrayList<>();
	public final List<String> disallowedApplications = new ArrayList<>();
	public final List<Integer> allowedFamilies = new ArrayList<>();
	public Network[] underlyingNetworks;
	public ParcelFileDescriptor tun;

	/** The builder of the last interface established, or null. */
	public static ShadowVpnBuilder lastEstablished() {
		return lastEstablished;
	}

	public static void reset() {
		lastEstablished = null;
	}

	@Implementation
	protected VpnService.Builder setSession(String name) {
		session = name;
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder setMtu(int value) {
		if (value <= 0) throw new IllegalArgumentException("Bad mtu");
		mtu = value;
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder setBlocking(boolean value) {
		blocking = value;
		return realBuilder;
	}

	/**
	 * The value is dropped in this stub, unlike the platform, whose builder records whether the
	 * VPN is metered.
	 */
	@Implementation
	protected VpnService.Builder setMetered(boolean value) {
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder setConfigureIntent(PendingIntent intent) {
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder setUnderlyingNetworks(Network[] networks) {
		underlyingNetworks = networks;
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		addresses.add(prefix(address, prefixLength));
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		routes.add(prefix(address, prefixLength));
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		dnsServers.add(numeric(address).getHostAddress());
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder addSearchDomain(String domain) {
		searchDomains.add(domain);
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder allowFamily(int family) {
		// Any family number is kept here, unlike the platform, which throws
		// IllegalArgumentException for families other than AF_INET and AF_INET6.
		allowedFamilies.add(family);
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
		return application(allowedApplications, disallowedApplications, packageName);
	}

	@Implementation
	protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
		return application(disallowedApplications, allowedApplications, packageName);
	}

	/** The platform refuses mixing the two lists and packages that aren't installed. */
	private VpnService.Builder application(List<String> list, List<String> otherList, String packageName) throws PackageManager.NameNotFoundException {
		if (!otherList.isEmpty()) throw new UnsupportedOperationException("allowed and disallowed applications can't be mixed");
		installed(packageName);
		list.add(packageName);
		return realBuilder;
	}

	@Implementation
	protected ParcelFileDescriptor establish() {
		if (addresses.isEmpty()) throw new IllegalArgumentException("No addresses");
		try {
			ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
			// With the write end closed at once, reads from the returned descriptor reach end of
			// stream rather than giving packets as a TUN interface would, and writes go nowhere.
			pipe[1].close();
			tun = pipe[0];
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		lastEstablished = this;
		return tun;
	}

	private static void installed(String packageName) throws PackageManager.NameNotFoundException {
		RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
	}

	private static String prefix(String address, int prefixLength) {
		// Loopback and wildcard addresses pass here; the platform's addDnsServer refuses both with
		// IllegalArgumentException.
		InetAddress parsed = numeric(address);
		int bits = parsed instanceof Inet4Address ? 32 : 128;
		if (prefixLength < 0 || prefixLength > bits) throw new IllegalArgumentException("Bad prefix length " + prefixLength);
		return parsed.getHostAddress() + "/" + prefixLength;
	}

	/** Only numeric addresses, so nothing is ever looked up. */
	private static InetAddress numeric(String address) {
		String value = address == null ? "" : address.trim();
		if (!value.matches("\\d{1,3}(\\.\\d{1,3}){3}") && !(value.contains(":") && value.matches("[0-9A-Fa-f:.]+"))) {
			throw new IllegalArgumentException("Bad address " + address);
		}
		try {
			return InetAddress.getByName(value);
		} catch (IOException e) {
			throw new IllegalArgumentException("Bad address " + address, e);
		}
	}
}
