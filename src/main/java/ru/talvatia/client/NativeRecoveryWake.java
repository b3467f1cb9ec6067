package ru.talvatia.client;

import android.os.PowerManager;
import android.os.SystemClock;

/**
 * Keeps the CPU awake while the native core recovers the network. Each acquire gives a new
 * deadline; only the holder of the current deadline releases the lock before it times out.
 */
final class NativeRecoveryWake {
	static final long RECOVERY_MS = 30_000L;
	private final PowerManager.WakeLock lock;
	private long deadline;
	private boolean closed;

	NativeRecoveryWake(PowerManager powerManager) {
		lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FARIK:network-recovery");
		lock.setReferenceCounted(false);
	}

	/**
	 * Returns the deadline in elapsedRealtime ms; throws once closed.
	 */
	synchronized long acquire() {
		if (closed) throw new IllegalStateException("Recovery wake closed");
		// Strictly increasing, so two acquires in the same millisecond still differ.
		deadline = Math.max(SystemClock.elapsedRealtime() + RECOVERY_MS, deadline + 1);
		lock.acquire(RECOVERY_MS);
		return deadline;
	}

	synchronized void complete(long deadlineElapsedMs) {
		if (deadlineElapsedMs != deadline || deadline == 0) return;
		deadline = 0;
		if (lock.isHeld()) lock.release();
	}

	synchronized void close() {
		closed = true;
		deadline = 0;
		if (lock.isHeld()) lock.release();
	}
}
