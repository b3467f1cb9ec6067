/*
 * Shows a config text field, three buttons and a status line. The connect buttons save the text,
 * obtain VPN consent through VpnService.prepare, start TalvaTiaService in the foreground with the
 * config extras, and record the connected state in the shared preferences. Disconnect sends
 * ACTION_DISCONNECT and clears that state. While resumed, the status refreshes every second and on
 * UpdateNotifier callbacks, and onPause detaches both. onCreate also schedules the periodic
 * FarikPushWorker. The static extractUpdateInfo and compareVersions work on app-update answers
 * without touching the screen.
 */
package ru.talvatia.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import core.UpdateNotifier;
import core.VpnControl;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The app's one screen: the selected config, connect, "Обход БС", disconnect and the status.
 * The stored flags mirror what this screen starts and stops, as the Quick Settings tile does.
 */
public class MainActivity extends Activity {
    private static final String PREFS = "farik_vpn_prefs";
    /**
     * onActivityResult uses this code to pick out the consent dialog's result.
     */
    private static final int REQUEST_VPN_CONSENT = 7001;
    private static final String PUSH_WORK = "farik_push_sync";

    private EditText configText;
    private TextView statusText;
    /**
     * Holds the chosen action across the consent dialog, so the right service action starts after
     * it returns.
     */
    private String pendingAction = "";
    // While the screen is resumed the status follows TalvaTiaService's statics once a second.
    private final Runnable statusTick = new Runnable() {
        @Override
        public void run() {
            refreshStatus();
            // The tick reposts itself on the view's handler; only removeCallbacks in onPause ends
            // the chain.
            statusText.postDelayed(this, 1000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        configText = findViewById(R.id.config_text);
        statusText = findViewById(R.id.status_text);
        // Restores the last text saved by requestVpn, or an empty field on first use.
        configText.setText(prefs().getString("selected_config_text", ""));
        findViewById(R.id.connect_button).setOnClickListener(v -> requestVpn(TalvaTiaService.ACTION_CONNECT));
        findViewById(R.id.olcrtc_button).setOnClickListener(v -> requestVpn(TalvaTiaService.ACTION_CONNECT_OLCRTC));
        findViewById(R.id.disconnect_button).setOnClickListener(v -> disconnect());
        // KEEP leaves an existing schedule in place, so recreating the screen does not restart the
        // period. 15 minutes is WorkManager's minimum periodic interval, and each run waits for a
        // connected network.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(PUSH_WORK, ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(FarikPushWorker.class, 15, TimeUnit.MINUTES)
                        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .build());
        refreshStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is set only while the screen is resumed, and UpdateNotifier posts it to the
        // main thread.
        UpdateNotifier.setListener(this::refreshStatus);
        // Running the tick directly refreshes at once and starts the one-second chain.
        statusTick.run();
    }

    @Override
    protected void onPause() {
        // Clearing the static listener keeps a paused screen from being refreshed or held by it.
        UpdateNotifier.setListener(null);
        statusText.removeCallbacks(statusTick);
        super.onPause();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * Saves the entered text as the selected config, then asks VPN consent. The service starts at
     * once when consent was already given, otherwise after the system dialog returns.
     */
    private void requestVpn(String action) {
        // The text is saved before consent, because startVpn reads it back from the preferences,
        // possibly after the dialog.
        prefs().edit().putString("selected_config_text", configText.getText().toString()).apply();
        pendingAction = action;
        // prepare returns null when consent is already granted, and an Intent for the system
        // dialog otherwise.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN_CONSENT);
            return;
        }
        startVpn(action);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_VPN_CONSENT) return;
        if (resultCode == RESULT_OK) {
            startVpn(pendingAction);
        } else {
            // When consent is refused, no service starts and the stored state is unchanged.
            statusText.setText("Разрешите VPN-подключение, чтобы подключиться.");
        }
    }

    private void startVpn(String action) {
        SharedPreferences p = prefs();
        String text = p.getString("selected_config_text", "");
        String configId = p.getString("selected_config_id", "");
        String configName = p.getString("selected_config_name", "");
        Intent intent = new Intent(this, TalvaTiaService.class).setAction(action);
        if (TalvaTiaService.ACTION_CONNECT_OLCRTC.equals(action)) {
            intent.putExtra(TalvaTiaService.EXTRA_OLCRTC_PROFILE, text)
                    .putExtra(TalvaTiaService.EXTRA_OLCRTC_CONFIG_ID, configId);
        } else {
            intent.putExtra(TalvaTiaService.EXTRA_CONFIG_TEXT, text)
                    .putExtra(TalvaTiaService.EXTRA_VPN_URL, p.getString("selected_config_vpn_url", ""));
        }
        // The stored state is written right after the start request, without waiting for the
        // service. A blank config name is stored as a fixed fallback name.
        PlatformApi.startForegroundService(this, intent);
        // "qwdtt" marks a tunnel run by TalvaTiaService, as SessionManager.vpnState reads it.
        p.edit().putBoolean("vpn_connected", true)
                .putString("connected_config_id", configId)
                .putString("connected_config_name", configName.trim().isEmpty() ? "FARIK VPN" : configName.trim())
                .putString("vpn_mode", "qwdtt")
                .apply();
        refreshStatus();
    }

    private void disconnect() {
        // The stop request goes through startService, and the stored state is cleared right away
        // without waiting for the service.
        startService(new Intent(this, TalvaTiaService.class).setAction(TalvaTiaService.ACTION_DISCONNECT));
        markDisconnected();
        refreshStatus();
    }

    private void markDisconnected() {
        prefs().edit().putBoolean("vpn_connected", false)
                .remove("connected_config_id")
                .remove("connected_config_name")
                .remove("vpn_mode")
                .apply();
    }

    private void refreshStatus() {
        // Returns quietly if called before onCreate has bound the views.
        if (statusText == null) return;
        // A disconnect that the update check started is recorded here.
        if (VpnControl.consumeDisconnect()) markDisconnected();
        SharedPreferences p = prefs();
        // Parses the text as currently typed, which may differ from the saved
        // selected_config_text.
        FarikAwgConfig config = FarikAwgConfig.parse(configText.getText().toString(), p.getString("selected_config_vpn_url", ""));
        StringBuilder status = new StringBuilder()
                .append(p.getBoolean("vpn_connected", false) ? "VPN подключён" : "VPN отключён").append('\n')
                .append(config.summary()).append('\n')
                .append(config.validationText()).append('\n')
                .append(TalvaTiaService.olcRtcVpnStatus());
        // Any positive stored code means an update is required; the default 0 adds no line.
        if (p.getLong("vpn_update_required_code", 0L) > 0L) {
            status.append('\n').append("Доступна новая версия приложения. Обновите FARIK VPN.");
        }
        statusText.setText(status.toString());
    }

    /**
     * The update object of an app-update answer: its "update" or "data" object when it has one,
     * else the answer itself.
     */
    public static JSONObject extractUpdateInfo(JSONObject response) {
        // "update" wins over "data". For example, {"data":{"v":"2"}} yields the inner object, and
        // {"v":"2"} yields itself.
        JSONObject update = response.optJSONObject("update");
        if (update == null) update = response.optJSONObject("data");
        return update != null ? update : response;
    }

    /**
     * Compares dotted versions number by number; a missing or non-numeric part counts as 0, so
     * "1.10" is newer than "1.9" and "1.0" equals "1". Returns -1, 0 or 1.
     */
    public static int compareVersions(String left, String right) {
        // A null version has no parts, so every part reads as 0. compareVersions("1", null) gives
        // 1, and "" compares equal to "0".
        String[] a = left == null ? new String[0] : left.trim().split("\\.");
        String[] b = right == null ? new String[0] : right.trim().split("\\.");
        // Traces "1.10" against "1.9": part 0 gives 1 against 1, part 1 gives 10 against 9, so the
        // result is 1.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int compared = Long.compare(versionPart(a, i), versionPart(b, i));
            if (compared != 0) return compared;
        }
        return 0;
    }

    private static long versionPart(String[] parts, int index) {
        if (index >= parts.length) return 0;
        // Keeps only the leading digits, so "2rc1" reads as 2 and "beta" as 0.
        String digits = parts[index].trim().replaceAll("^(\\d*).*$", "$1");
        try {
            // Digits too long for a long throw NumberFormatException, and such a part counts as 0.
            return digits.isEmpty() ? 0 : Long.parseLong(digits);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
