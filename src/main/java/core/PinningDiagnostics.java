package core;

import android.content.Context;

/**
 * Diagnostics of the API connection's certificate checks, kept per client.
 */
public final class PinningDiagnostics {
    public final Context context;
    public final ApiConfig config;

    public PinningDiagnostics(Context context, ApiConfig config) {
        this.context = context.getApplicationContext();
        this.config = config;
    }
}
