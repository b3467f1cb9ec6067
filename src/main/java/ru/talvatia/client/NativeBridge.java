/*
 * Starts the native core once with the application context, forwards named commands and events to
 * it as JSON strings, and runs queued work on one daemon thread. It also describes a platform
 * network as JSON for the core. networkPath reports nothing until initialize has set appContext,
 * so initialize must come first. The static appContext and the single executor are the state
 * shared across calls.
 */
package ru.talvatia.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rustnative.NativeCore;

/**
 * The Java side of the native core: commands and events go to it as JSON, and it calls back into
 * NativeVpnService. Work handed to execute() runs in order on one background thread.
 */
final class NativeBridge {
	/**
	 * A daemon thread does not keep the process alive, and a single thread runs tasks one at a
	 * time in submission order.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "FARIK-native-bridge");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Set once, under initialize's lock; networkPath reads it without locking.
	 */
	private static Context appContext;

	private NativeBridge() {}

	static synchronized void initialize(Context context) {
		// Repeat calls do nothing, so NativeCore.start runs at most once per process.
		if (appContext != null) return;
		appContext = context.getApplicationContext();
		NativeCore.start(appContext);
	}

	/**
	 * Returns the core's answer, {"ok":…,"data":…} or {"ok":false,"error":…}.
	 */
	static String command(String name, JSONObject arguments) {
		// Runs on the caller's thread and returns the core's answer directly.
		return NativeCore.command(name, arguments.toString());
	}

	static void event(String name, JSONObject data) {
		NativeCore.event(name, data.toString());
	}

	static void execute(Runnable work) {
		EXECUTOR.execute(work);
	}

	static Network network(long handle) {
		// A handle of 0 means no network and maps to null, which networkPath reports as
		// unavailable.
		return handle == 0 ? null : Network.fromNetworkHandle(handle);
	}

	/**
	 * What the platform tells of a network: handle, interface, transports, addresses, DNS and
	 * routes. A null or unknown network gives only {"available":false}.
	 */
	static JSONObject networkPath(Network network) throws JSONException {
		JSONObject path = new JSONObject().put("available", false);
		if (network == null || appContext == null) return path;
		ConnectivityManager connectivity = appContext.getSystemService(ConnectivityManager.class);
		// The handle is added before the availability check, so an unknown network still reports
		// it next to "available":false.
		path.put("handle", network.getNetworkHandle());
		LinkProperties link = connectivity.getLinkProperties(network);
		NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
		// With neither link properties nor capabilities, ConnectivityManager no longer knows the
		// network.
		if (link == null && capabilities == null) return path;
		path.put("available", true);
		if (link != null) {
			path.put("interface", link.getInterfaceName() == null ? "" : link.getInterfaceName());
			JSONArray addresses = new JSONArray();
			for (LinkAddress address : link.getLinkAddresses()) addresses.put(address.toString());
			path.put("addresses", addresses);
			JSONArray dns = new JSONArray();
			for (java.net.InetAddress server : link.getDnsServers()) dns.put(server.getHostAddress());
			path.put("dns", dns);
			JSONArray routes = new JSONArray();
			for (RouteInfo route : link.getRoutes()) routes.put(route.toString());
			path.put("routes", routes);
		}
		if (capabilities != null) {
			JSONArray transports = new JSONArray();
			// Parallel arrays: names[i] labels known[i], and any transport outside these five is
			// left out.
			int[] known = {NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI,
					NetworkCapabilities.TRANSPORT_BLUETOOTH, NetworkCapabilities.TRANSPORT_ETHERNET,
					NetworkCapabilities.TRANSPORT_VPN};
			String[] names = {"cellular", "wifi", "bluetooth", "ethernet", "vpn"};
			for (int index = 0; index < known.length; index++) {
				if (capabilities.hasTransport(known[index])) transports.put(names[index]);
			}
			path.put("transports", transports);
			path.put("validated", capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
			// A network counts as metered whenever it lacks NOT_METERED.
			path.put("metered", !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
		}
		return path;
	}
}
