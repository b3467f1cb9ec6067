/*
 * Static one-line wrappers, each passing its arguments unchanged to a single Android constructor
 * or method and returning its result. They keep no state and check no API level, so callers must
 * reach each one only on a platform release that has that call.
 */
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

public final class PlatformApi {
    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * The PendingIntent overload of startActivityAndCollapse exists only from API 34.
     */
    public static void startActivityAndCollapse(FarikQuickTileService farikQuickTileService, PendingIntent pendingIntent) {
        farikQuickTileService.startActivityAndCollapse(pendingIntent);
    }

    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static ComponentName startForegroundService(MainActivity mainActivity, Intent intent) {
        return mainActivity.startForegroundService(intent);
    }

    /**
     * The flags are handed to the platform as given.
     */
    public static Intent registerReceiver(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return mainActivity.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    /**
     * prefixLength must fit the address family, 0 to 32 for IPv4 or 0 to 128 for IPv6, or the
     * constructor throws.
     */
    public static IpPrefix newIpPrefix(InetAddress inetAddress, int prefixLength) {
        return new IpPrefix(inetAddress, prefixLength);
    }
}
