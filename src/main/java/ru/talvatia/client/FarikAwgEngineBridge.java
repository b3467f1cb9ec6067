/*
 * Connects Java to the native engine library. The library is loaded lazily on first use, and the
 * result is cached in a static field for the whole process. start passes the TUN descriptor and
 * the raw config text to the native start and reports success only when it returns 0; stop and
 * statusText depend on the same cached load result.
 */
package ru.talvatia.client;

import android.os.ParcelFileDescriptor;
import android.util.Log;

public class FarikAwgEngineBridge {

    private static final String TAG = "FarikAwgEngineBridge";
    /**
     * A null value means loading has not been tried yet; after the first attempt the result never
     * changes.
     */
    private static Boolean nativeAvailable = null;

    public boolean isAvailable() {
        if (nativeAvailable != null) {
            return nativeAvailable;
        }
        try {
            System.loadLibrary("farik_awg");
            nativeAvailable = true;
            Log.i(TAG, "Native FARIK AWG engine loaded");
        } catch (Throwable ignored) {
            nativeAvailable = false;
            Log.w(TAG, "Native FARIK AWG engine is not bundled yet");
        }
        return nativeAvailable;
    }

    public boolean start(ParcelFileDescriptor tun, FarikAwgConfig config) {
        if (tun == null || config == null || !config.isValidForEngine()) {
            return false;
        }
        if (!isAvailable()) {
            return false;
        }
        try {
            // The raw descriptor is handed over to the native engine
            int fd = tun.detachFd();
            int code = nativeStart(fd, config.engineConfig());
            return code == 0;
        } catch (Throwable t) {
            Log.e(TAG, "Unable to start native FARIK AWG engine", t);
            return false;
        }
    }

    public void stop() {
        // Calling stop also triggers a load attempt if none has happened, and it does nothing when
        // the library is missing.
        if (!isAvailable()) {
            return;
        }
        try {
            nativeStop();
        } catch (Throwable t) {
            Log.w(TAG, "Unable to stop native FARIK AWG engine", t);
        }
    }

    public String statusText() {
        if (isAvailable()) {
            return "Native AmneziaWG engine найден в APK.";
        }
        return "Native AmneziaWG engine пока не встроен в APK.";
    }

    private static native int nativeStart(int tunFd, String configText);

    private static native void nativeStop();
}
