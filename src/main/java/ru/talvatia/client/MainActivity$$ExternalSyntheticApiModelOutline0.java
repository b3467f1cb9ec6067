package ru.talvatia.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.IpPrefix;

import java.net.InetAddress;

/**
 * Each helper wraps one platform call added in a later API level. Callers must check
 * Build.VERSION.SDK_INT first, since older releases lack the method or class.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Notification.Builder m(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    public static /* synthetic */ void m() {
    }

    /**
     * startActivityAndCollapse taking a PendingIntent exists only from API 34.
     */
    public static /* synthetic */ void m(FarikQuickTileService farikQuickTileService, PendingIntent pendingIntent) {
        farikQuickTileService.startActivityAndCollapse(pendingIntent);
    }

    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ void m$2() {
    }

    public static /* synthetic */ ComponentName m(MainActivity mainActivity, Intent intent) {
        return mainActivity.startForegroundService(intent);
    }

    /**
     * The flags overload of registerReceiver needs API 26.
     */
    public static /* synthetic */ Intent m(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return mainActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    /**
     * The public IpPrefix constructor needs API 33; the int is the prefix length in bits.
     */
    public static /* synthetic */ IpPrefix m(InetAddress inetAddress, int i) {
        return new IpPrefix(inetAddress, i);
    }
}
