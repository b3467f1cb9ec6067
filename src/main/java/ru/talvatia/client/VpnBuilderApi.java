package ru.talvatia.client;

import android.annotation.TargetApi;
import android.net.VpnService;
import android.os.Build;

/**
 * Holds the API 29 VpnService.Builder call; callers check the SDK level first.
 */
@TargetApi(Build.VERSION_CODES.Q)
abstract class VpnBuilderApi {
	/**
	 * Passing false lets the VPN take metering from its underlying networks.
	 */
	static void setMetered(VpnService.Builder builder, boolean metered) {
		builder.setMetered(metered);
	}
}
