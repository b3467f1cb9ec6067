/*
 * Stand-in for the AmneziaWG tunnel library's GoBackend (not served). Its VPN engine can't run
 * here: UP and DOWN record the state of each tunnel and tell the tunnel through onStateChange. The
 * route and split settings given before an UP are the ones that UP applies.
 */
package org.amnezia.awg.backend;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.amnezia.awg.config.Config;

public final class GoBackend {
	private static String routeMode = "full";
	private static List<String> includedRoutes = new ArrayList<>();
	private static List<String> excludedRoutes = new ArrayList<>();
	private static String splitMode = "";
	private static List<String> splitApplications = new ArrayList<>();
	private static Applied applied;

	private final Map<String, Tunnel.State> states = new HashMap<>();

	public GoBackend(Context context) {
	}

	/** What the last UP runs with: its config, route mode, routes and app split. */
	public static final class Applied {
		public final Config config;
		public final String routeMode;
		public final List<String> includedRoutes;
		public final List<String> excludedRoutes;
		public final String splitMode;
		public final List<String> splitApplications;

		Applied(Config config) {
			this.config = config;
			this.routeMode = GoBackend.routeMode;
			this.includedRoutes = new ArrayList<>(GoBackend.includedRoutes);
			this.excludedRoutes = new ArrayList<>(GoBackend.excludedRoutes);
			this.splitMode = GoBackend.splitMode;
			this.splitApplications = new ArrayList<>(GoBackend.splitApplications);
		}
	}

	public static synchronized Applied applied() {
		return applied;
	}

	public static synchronized void setRouteMode(String mode) {
		routeMode = mode == null ? "full" : mode;
	}

	public static synchronized void setIncludedRoutes(Collection<String> routes) {
		includedRoutes = new ArrayList<>(routes);
	}

	public static synchronized void setExcludedRoutes(Collection<String> routes) {
		excludedRoutes = new ArrayList<>(routes);
	}

	public static synchronized void setSplitApplications(String mode, Collection<String> packages) {
		splitMode = mode == null ? "" : mode;
		splitApplications = new ArrayList<>(packages);
	}

	public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
		Tunnel.State now = states.getOrDefault(tunnel.getName(), Tunnel.State.DOWN);
		Tunnel.State wanted = state == Tunnel.State.TOGGLE ? (now == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP) : state;
		if (wanted == Tunnel.State.UP) {
			if (config == null) throw new IllegalArgumentException("No config for tunnel " + tunnel.getName());
			synchronized (GoBackend.class) {
				applied = new Applied(config);
			}
		} else {
			synchronized (GoBackend.class) {
				applied = null;
			}
		}
		states.put(tunnel.getName(), wanted);
		if (wanted != now) tunnel.onStateChange(wanted);
		return wanted;
	}
}
