package core;

/**
 * Marks a disconnect that the app started itself, so the main screen records the tunnel as
 * stopped when it next shows its state.
 */
public final class VpnControl {
    private static volatile boolean disconnectPrepared;

    private VpnControl() {}

    public static void prepareDisconnect() {
        disconnectPrepared = true;
    }

    public static synchronized boolean consumeDisconnect() {
        boolean prepared = disconnectPrepared;
        disconnectPrepared = false;
        return prepared;
    }
}
