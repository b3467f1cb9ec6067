package ru.talvatia.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import core.SessionManager;
import core.VpnState;

/**
 * Stops the tile's AmneziaWG library tunnel when an app update is required. A "qwdtt" tunnel is
 * left to TalvaTiaService, which FarikPushWorker stops itself.
 */
public final class FarikAwgRecoveryService {
    private static final String TAG = "FarikAwgRecovery";

    private FarikAwgRecoveryService() {}

    public static void onUpdateRequired(Context context) {
        VpnState state = SessionManager.vpnState(context);
        if (!state.active || "qwdtt".equals(state.mode)) return;
        FarikAwgLibraryBackend.Result result = FarikAwgLibraryBackend.stop();
        Log.i(TAG, "Update required, library tunnel stopped: " + result.message);
        SharedPreferences prefs = context.getSharedPreferences("farik_vpn_prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("vpn_connected", false).remove("connected_config_id").remove("connected_config_name").apply();
    }
}
