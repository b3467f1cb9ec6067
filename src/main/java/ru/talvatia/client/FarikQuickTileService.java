/*
 * Runs a Quick Settings tile that toggles the VPN using state kept in a private preferences file.
 * A click reads the vpn_connected flag. To connect, the tile checks for a stored config, for
 * routes when smart mode is on, and for VPN consent, and opens MainActivity if any is missing. It
 * then rewrites the config with per-app split lines on a background thread and passes it to
 * FarikAwgLibraryBackend.start. To disconnect, it stops the backend and sends a disconnect action
 * to TalvaTiaService. Both paths show a busy tile, store the outcome in preferences and finish by
 * redrawing from the stored flag.
 */
package ru.talvatia.client;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FarikQuickTileService extends TileService {
    private static final String TAG = "TALVATIA_TILE";
    /**
     * The tile only reads these keys, except vpn_connected and the connected id and name, which it
     * writes after a start or a stop.
     */
    private static final String PREFS = "farik_vpn_prefs";
    private static final String KEY_SELECTED_ID = "selected_config_id";
    private static final String KEY_SELECTED_NAME = "selected_config_name";
    private static final String KEY_SELECTED_CONFIG_TEXT = "selected_config_text";
    private static final String KEY_SELECTED_VPN_URL = "selected_config_vpn_url";
    private static final String KEY_CONNECTED_ID = "connected_config_id";
    private static final String KEY_CONNECTED_NAME = "connected_config_name";
    private static final String KEY_VPN_CONNECTED = "vpn_connected";
    private static final String KEY_RU_BYPASS_ENABLED = "smart_vpn_enabled";
    private static final String KEY_RU_BYPASS_JSON = "smart_vpn_routes_json";
    private static final String KEY_SPLIT_APPS = "split_apps";
    private static final String KEY_SPLIT_MODE = "split_mode";
    private static final String KEY_SPLIT_APPS_ALL_EXCEPT = "split_apps_all_except";
    private static final String KEY_SPLIT_APPS_ONLY_SELECTED = "split_apps_only_selected";
    private static final String SPLIT_MODE_ALL_EXCEPT = "all_except";
    private static final String SPLIT_MODE_ONLY_SELECTED = "only_selected";

    private static final String KEY_APP_SPLIT_ENABLED = "app_split_enabled";

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * Redraws whenever the tile becomes visible, so a flag changed while the shade was closed is
     * picked up.
     */
    @Override
    public void onStartListening() {
        super.onStartListening();
        updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        // Chooses the action from the stored flag alone, not from a live query of the backend.
        if (prefs().getBoolean(KEY_VPN_CONNECTED, false)) {
            disconnectFromTile();
        } else {
            connectFromTile();
        }
    }

    private void connectFromTile() {
        SharedPreferences p = prefs();
        String rawText = p.getString(KEY_SELECTED_CONFIG_TEXT, "");
        String vpnUrl = p.getString(KEY_SELECTED_VPN_URL, "");
        String configId = p.getString(KEY_SELECTED_ID, "");
        String configName = p.getString(KEY_SELECTED_NAME, "");
        // Either stored config text or a stored URL passes this check. Each early return opens the
        // app and redraws the tile so that it shows the stored state.
        if ((rawText == null || rawText.trim().isEmpty()) && (vpnUrl == null || vpnUrl.trim().isEmpty())) {
            toast("Сначала выберите и загрузите конфиг в FARIK VPN");
            openMainApp();
            updateTile();
            return;
        }
        // In smart mode an empty route list blocks the start; this includes unparsable JSON, which
        // parses to an empty list.
        if (p.getBoolean(KEY_RU_BYPASS_ENABLED, false) && smartVpnRoutes().isEmpty()) {
            toast("Умный режим включён, но маршруты не загружены");
            openMainApp();
            updateTile();
            return;
        }
        // VpnService.prepare returns an intent while user consent is still needed; the tile does
        // not launch it but sends the user to the app.
        Intent permission = VpnService.prepare(this);
        if (permission != null) {
            toast("Разрешите VPN-подключение в приложении");
            openMainApp();
            updateTile();
            return;
        }
        // Shows an unavailable, busy state until the worker thread's finally block redraws from
        // the stored flag. Subtitles are set only from Android Q.
        Tile tile = getQsTile();
        if (tile != null) {
            tile.setState(Tile.STATE_UNAVAILABLE);
            tile.setLabel("FARIK VPN");
            applyTileIcon(tile);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.setSubtitle("Подключение...");
            tile.updateTile();
        }
        final String finalRawText = rawText == null ? "" : rawText;
        final String finalConfigId = configId == null ? "" : configId;
        // A blank config name falls back to the app label.
        final String finalConfigName = configName == null || configName.trim().isEmpty() ? "FARIK VPN" : configName.trim();
        // The start runs off the main thread. Preferences become connected only when the backend's
        // Result reports started, and the finally block restores the tile after success, failure
        // or an exception.
        new Thread(() -> {
            try {
                String textForStart = configTextWithSplitRules(finalRawText);
                // Routes are handed to the backend before start is called, so each start uses the
                // routes stored at click time.
                FarikAwgLibraryBackend.setSmartIncludedRoutes(smartVpnRoutes());
                FarikAwgLibraryBackend.Result result = FarikAwgLibraryBackend.start(this, textForStart);
                if (result.started) {
                    prefs().edit().putBoolean(KEY_VPN_CONNECTED, true).putString(KEY_CONNECTED_ID, finalConfigId).putString(KEY_CONNECTED_NAME, finalConfigName).apply();
                    toast("FARIK VPN подключён");
                } else {
                    Log.w(TAG, "Tile connect failed: " + result.message);
                    toast("Не удалось подключить VPN. Откройте приложение");
                    openMainApp();
                }
            } catch (Exception e) {
                Log.w(TAG, "Tile connect error", e);
                toast("Ошибка подключения. Откройте FARIK VPN");
                openMainApp();
            } finally {
                updateTile();
            }
        }).start();
    }

    private void disconnectFromTile() {
        Tile tile = getQsTile();
        if (tile != null) {
            tile.setState(Tile.STATE_UNAVAILABLE);
            tile.setLabel("FARIK VPN");
            applyTileIcon(tile);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.setSubtitle("Отключение...");
            tile.updateTile();
        }
        // The flag is cleared only if both the backend stop and the service intent complete
        // without an exception; otherwise it stays set and the tile redraws as active.
        new Thread(() -> {
            try {
                FarikAwgLibraryBackend.stop();
                Intent intent = new Intent(this, TalvaTiaService.class);
                intent.setAction(TalvaTiaService.ACTION_DISCONNECT);
                startService(intent);
                prefs().edit().putBoolean(KEY_VPN_CONNECTED, false).remove(KEY_CONNECTED_ID).remove(KEY_CONNECTED_NAME).apply();
                toast("FARIK VPN отключён");
            } catch (Exception e) {
                Log.w(TAG, "Tile disconnect error", e);
                toast("Ошибка отключения. Откройте FARIK VPN");
            } finally {
                updateTile();
            }
        }).start();
    }

    /**
     * Icon errors are logged and swallowed so that a drawable problem never blocks a state update.
     */
    private void applyTileIcon(Tile tile) {
        if (tile == null) return;
        try {
            tile.setIcon(Icon.createWithResource(this, R.drawable.ic_qs_farik_vpn));
        } catch (Exception e) {
            Log.w(TAG, "Unable to set tile icon", e);
        }
    }

    /**
     * Reflects only the preference flag: active when it is set, inactive otherwise.
     */
    private void updateTile() {
        Tile tile = getQsTile();
        if (tile == null) return;
        applyTileIcon(tile);
        boolean connected = prefs().getBoolean(KEY_VPN_CONNECTED, false);
        tile.setLabel("FARIK VPN");
        tile.setState(connected ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.setSubtitle(connected ? "Подключено" : "Отключено");
        tile.updateTile();
    }

    /**
     * From Android 14 the PendingIntent form of startActivityAndCollapse is used, and the Intent
     * form on older versions. NEW_TASK is needed to start an activity from a service context.
     */
    private void openMainApp() {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                startActivityAndCollapse(pi);
            } else {
                startActivityAndCollapse(intent);
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to open main app from tile", e);
        }
    }

    /**
     * Posts to the main looper because worker threads also call this; failures are ignored.
     */
    private void toast(String text) {
        try {
            new Handler(getMainLooper()).post(() -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show());
        } catch (Exception ignored) {
        }
    }

    private List<String> smartVpnRoutes() {
        return smartVpnRoutesFromJson(prefs().getString(KEY_RU_BYPASS_JSON, ""));
    }

    private List<String> smartVpnRoutesFromJson(String json) {
        List<String> out = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) return out;
        try {
            JSONObject root = new JSONObject(json);
            JSONArray array = root.optJSONArray("routes");
            if (array == null) array = root.optJSONArray("cidrs");
            if (array == null) array = root.optJSONArray("cidrs_v4");
            if (array == null) array = root.optJSONArray("routes_v4");
            if (array == null) array = root.optJSONArray("ips");
            if (array == null) return out;
            Set<String> unique = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                String value = array.optString(i, "").trim();
                if (isLikelyIpCidr(value) && unique.add(value)) out.add(value);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    private boolean isLikelyIpCidr(String value) {
        if (value == null) return false;
        String v = value.trim();
        if (v.isEmpty() || !v.contains("/")) return false;
        return v.contains(".") || v.contains(":");
    }

    private String configTextWithSplitRules(String configText) {
        String clean = configText == null ? "" : configText;
        return configTextWithAppSplitRules(clean);
    }

    /**
     * Always strips existing IncludedApplications and ExcludedApplications lines. A new line is
     * written only when app split is enabled and at least one non-blank package remains.
     */
    private String configTextWithAppSplitRules(String configText) {
        String source = configText == null ? "" : configText;
        if (source.trim().isEmpty()) return "";
        SharedPreferences p = prefs();
        if (!p.getBoolean(KEY_APP_SPLIT_ENABLED, false)) {
            return removeAppSplitLines(source);
        }
        Set<String> apps = splitAppsSet();
        if (apps.isEmpty()) {
            return removeAppSplitLines(source);
        }

        // Sorting makes the generated line stable, because the set has no defined order; packages
        // are joined with ", ".
        StringBuilder packages = new StringBuilder();
        List<String> sorted = new ArrayList<>(apps);
        Collections.sort(sorted);
        for (String app : sorted) {
            if (app == null) continue;
            String clean = app.trim();
            if (clean.isEmpty()) continue;
            if (packages.length() > 0) packages.append(", ");
            packages.append(clean);
        }
        if (packages.length() == 0) {
            return removeAppSplitLines(source);
        }

        // Only-selected mode writes IncludedApplications; any other mode writes
        // ExcludedApplications.
        boolean onlySelected = SPLIT_MODE_ONLY_SELECTED.equals(splitMode());
        String key = onlySelected ? "IncludedApplications" : "ExcludedApplications";
        source = removeAppSplitLines(source);

        // Limit -1 keeps trailing empty strings, so blank lines survive; each line is re-emitted
        // with \n, which turns CRLF into LF.
        String[] lines = source.split("\\r?\\n", -1);
        StringBuilder out = new StringBuilder();
        boolean inInterface = false;
        boolean inserted = false;
        for (String line : lines) {
            String trimmed = line.trim();
            boolean isSection = trimmed.startsWith("[") && trimmed.endsWith("]");
            if (trimmed.equalsIgnoreCase("[Interface]")) {
                out.append(line).append('\n');
                inInterface = true;
                continue;
            }
            // The new line goes just before the first section header that follows [Interface],
            // after any blank or comment lines that end that section.
            if (inInterface && isSection) {
                out.append(key).append(" = ").append(packages).append('\n');
                inInterface = false;
                inserted = true;
            }
            out.append(line).append('\n');
        }
        // If [Interface] is the last section, the line is appended at the end. If there is no
        // [Interface] at all, one is prepended: for '[Peer]' with apps b and a in only-selected
        // mode, the result starts with '[Interface]' and 'IncludedApplications = a, b'.
        if (inInterface && !inserted) {
            out.append(key).append(" = ").append(packages).append('\n');
            inserted = true;
        }
        if (!inserted) {
            out.insert(0, "[Interface]\n" + key + " = " + packages + "\n");
        }
        return out.toString().trim();
    }

    /**
     * Drops every line whose trimmed text starts with either key (case-sensitive), then trims the
     * result, so leading and trailing blank lines go too.
     */
    private String removeAppSplitLines(String configText) {
        String source = configText == null ? "" : configText;
        if (source.trim().isEmpty()) return "";
        String[] lines = source.split("\\r?\\n");
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.startsWith("ExcludedApplications") || trimmed.startsWith("IncludedApplications")) {
                continue;
            }
            out.append(line).append('\n');
        }
        return out.toString().trim();
    }

    /**
     * Reads the list for the current mode. In all-except mode an empty scoped list falls back to
     * the plain split_apps key; only-selected mode has no fallback.
     */
    private Set<String> splitAppsSet() {
        SharedPreferences p = prefs();
        String scoped = p.getString(splitAppsStorageKey(), "");
        if ((scoped == null || scoped.trim().isEmpty()) && SPLIT_MODE_ALL_EXCEPT.equals(splitMode())) {
            scoped = p.getString(KEY_SPLIT_APPS, "");
        }
        return parseSplitApps(scoped);
    }

    /**
     * Normalizes a missing or unknown mode to all-except.
     */
    private String splitMode() {
        String mode = prefs().getString(KEY_SPLIT_MODE, SPLIT_MODE_ALL_EXCEPT);
        return SPLIT_MODE_ONLY_SELECTED.equals(mode) ? SPLIT_MODE_ONLY_SELECTED : SPLIT_MODE_ALL_EXCEPT;
    }

    private String splitAppsStorageKey() {
        return SPLIT_MODE_ONLY_SELECTED.equals(splitMode()) ? KEY_SPLIT_APPS_ONLY_SELECTED : KEY_SPLIT_APPS_ALL_EXCEPT;
    }

    /**
     * Entries are separated by ';', trimmed, stripped of empties and merged by the set, so 'a;
     * b;;a' gives {a, b}.
     */
    private Set<String> parseSplitApps(String raw) {
        Set<String> out = new HashSet<>();
        if (raw == null || raw.trim().isEmpty()) return out;
        for (String part : raw.split(";")) {
            String clean = part == null ? "" : part.trim();
            if (!clean.isEmpty()) out.add(clean);
        }
        return out;
    }

}
