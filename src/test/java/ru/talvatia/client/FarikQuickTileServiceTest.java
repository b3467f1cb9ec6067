/*
 * Drives the quick-settings tile service through taps and checks what reaches the AmneziaWG
 * library backend. Setup grants VPN consent, starts the tile listening and stores a selected
 * config that already carries an ExcludedApplications line. Each tap runs on a worker thread, so
 * the tap helper waits for the tile to leave the unavailable state and then drains the main
 * looper. Backend state is static, so tearDown stops the tunnel and resets the split settings.
 */
package ru.talvatia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.service.quicksettings.Tile;

import java.util.Arrays;
import java.util.List;

import org.amnezia.awg.backend.GoBackend;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class FarikQuickTileServiceTest {
	private FarikQuickTileService tile;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// A null prepare result means consent is already granted, so taps go straight to
		// connecting.
		ShadowVpnService.setPrepareResult(null);
		tile = Robolectric.buildService(FarikQuickTileService.class).create().get();
		tile.onStartListening();
		prefs = tile.getSharedPreferences("farik_vpn_prefs", Context.MODE_PRIVATE);
		// The old.app line lets the tests check that the stored app list is replaced, not kept.
		prefs.edit().putString("selected_config_text", TalvaTiaServiceTest.CONF + "ExcludedApplications = old.app\n")
				.putString("selected_config_id", "cfg-1").putString("selected_config_name", "Нидерланды").commit();
	}

	@After
	public void tearDown() {
		// The backend's split settings and running tunnel are static and would leak into the next
		// test without this reset.
		FarikAwgLibraryBackend.stop();
		FarikAwgLibraryBackend.setSplitApplications(null, null);
	}

	/** Taps the tile and waits for its worker thread to render the result. */
	private Tile tap() throws InterruptedException {
		tile.onClick();
		// The state is unavailable while the tap is being handled; idling the main looper
		// afterwards runs the toast and tile updates posted there.
		TalvaTiaServiceTest.waitFor(() -> tile.getQsTile().getState() != Tile.STATE_UNAVAILABLE);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return tile.getQsTile();
	}

	private String configSent() {
		// The config text the backend last applied, rendered back to wg-quick form.
		return GoBackend.applied().config.toWgQuickString();
	}

	@Test
	public void tapConnectsThenTapDisconnects() throws Exception {
		Tile connected = tap();
		assertEquals(Tile.STATE_ACTIVE, connected.getState());
		assertEquals("Подключено", connected.getSubtitle());
		assertTrue(prefs.getBoolean("vpn_connected", false));
		assertEquals("cfg-1", prefs.getString("connected_config_id", ""));
		assertEquals("Нидерланды", prefs.getString("connected_config_name", ""));
		// With split off, the stored ExcludedApplications line is dropped, so no Applications line
		// is sent.
		assertFalse("split off: no app lines", configSent().contains("Applications"));
		assertEquals("full", GoBackend.applied().routeMode);
		assertEquals("FARIK VPN подключён", ShadowToast.getTextOfLatestToast());

		Tile disconnected = tap();
		assertEquals(Tile.STATE_INACTIVE, disconnected.getState());
		assertEquals("Отключено", disconnected.getSubtitle());
		// After the second tap nothing is applied and the QWDTT service is also told to
		// disconnect.
		assertNull(GoBackend.applied());
		assertEquals(TalvaTiaService.ACTION_DISCONNECT, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		assertFalse(prefs.getBoolean("vpn_connected", true));
	}

	@Test
	public void splitRulesLeaveOneAppLineInInterface() throws Exception {
		prefs.edit().putBoolean("app_split_enabled", true).putString("split_mode", "only_selected")
				.putString("split_apps_only_selected", "b.app; a.app;;b.app").commit();
		tap();
		String sent = configSent();
		assertEquals(sent, 1, sent.split("Applications").length - 1);
		// The single app line takes the place of the old one, after the interface keys and
		// directly before [Peer].
		assertTrue(sent, sent.contains("H1 = 1\n\nIncludedApplications = a.app, b.app\n[Peer]"));
		tap();

		// An unknown mode falls back to an excluded list, taken from split_apps.
		prefs.edit().putString("split_mode", "unknown").putString("split_apps", "c.app").commit();
		tap();
		assertTrue(configSent(), configSent().contains("ExcludedApplications = c.app\n[Peer]"));
		tap();

		// A config without [Peer] fails to connect, leaves the tile inactive and leaves
		// vpn_connected false.
		prefs.edit().putString("selected_config_text", "[Interface]\nAddress = 10.0.0.2/32\n").commit();
		tap();
		assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
		assertEquals("Не удалось подключить VPN. Откройте приложение", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("vpn_connected", true));
	}

	@Test
	public void smartRoutesTakeTheFirstKeyAndKeepLikelyCidrs() throws Exception {
		prefs.edit().putBoolean("smart_vpn_enabled", true)
				.putString("smart_vpn_routes_json", "{\"ips\":[\"9.9.9.9/32\"],\"cidrs_v4\":[\"1.2.3.0/24\",\"1.2.3.0/24\",\"bad\",\"10.0.0.1\",\"fd00::/8\"]}").commit();
		tap();
		assertEquals("smart", GoBackend.applied().routeMode);
		assertEquals(Arrays.asList("1.2.3.0/24", "fd00::/8"), GoBackend.applied().includedRoutes);
		tap();

		// routes is read here and ips is again not used, so a routes list with only an invalid
		// entry leaves no routes, and the connect is refused with nothing applied.
		prefs.edit().putString("smart_vpn_routes_json", "{\"routes\":[\"bad\"],\"ips\":[\"9.9.9.9/32\"]}").commit();
		tap();
		assertEquals("Умный режим включён, но маршруты не загружены", ShadowToast.getTextOfLatestToast());
		assertNull(GoBackend.applied());
	}

	@Test
	public void tileSendsUsersToTheAppWhenItCannotConnect() throws Exception {
		// A non-null prepare intent means consent is still needed, which the tile cannot ask for,
		// so it opens the app.
		ShadowVpnService.setPrepareResult(new android.content.Intent());
		tap();
		assertEquals("Разрешите VPN-подключение в приложении", ShadowToast.getTextOfLatestToast());
		org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		assertEquals(MainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
		prefs.edit().remove("selected_config_text").commit();
		tap();
		assertEquals("Сначала выберите и загрузите конфиг в FARIK VPN", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
		// Neither failure writes vpn_connected at all.
		assertFalse(prefs.contains("vpn_connected"));
	}

	@Test
	public void backendNormalisesSplitAndReportsStartFailures() {
		// The mode is trimmed and lower-cased, and blank and null package names are dropped.
		FarikAwgLibraryBackend.setSplitApplications(" ALL_EXCEPT ", Arrays.asList("com.a", " ", null));
		assertTrue(FarikAwgLibraryBackend.start(tile, TalvaTiaServiceTest.CONF).started);
		assertEquals("all_except", GoBackend.applied().splitMode);
		assertEquals(List.of("com.a"), GoBackend.applied().splitApplications);
		// only_selected with no usable package clears the mode.
		FarikAwgLibraryBackend.setSplitApplications("only_selected", Arrays.asList(" "));
		FarikAwgLibraryBackend.start(tile, TalvaTiaServiceTest.CONF);
		assertEquals("", GoBackend.applied().splitMode);
		// An unknown mode keeps no applications.
		FarikAwgLibraryBackend.setSplitApplications("other", Arrays.asList("com.a"));
		FarikAwgLibraryBackend.start(tile, TalvaTiaServiceTest.CONF);
		assertEquals(List.of(), GoBackend.applied().splitApplications);

		assertEquals("Нет Android context для запуска backend.", FarikAwgLibraryBackend.start(null, "x").message);
		assertFalse(FarikAwgLibraryBackend.start(tile, "  ").started);
		// The backend's own parse error text is passed through in the result message.
		FarikAwgLibraryBackend.Result refused = FarikAwgLibraryBackend.start(tile, "[Interface]\nAddress = 10.0.0.2/32\n");
		assertFalse(refused.started);
		assertTrue(refused.message, refused.message.contains("Missing [Peer] section"));
	}
}
