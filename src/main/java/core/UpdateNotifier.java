package core;

import android.os.Handler;
import android.os.Looper;

/**
 * Tells the main screen, while it is shown, that an app update is required.
 */
public final class UpdateNotifier {
    private static volatile Runnable listener;

    private UpdateNotifier() {}

    public static void setListener(Runnable screen) {
        listener = screen;
    }

    public static void onUpdateRequired() {
        Runnable current = listener;
        if (current != null) new Handler(Looper.getMainLooper()).post(current);
    }
}
