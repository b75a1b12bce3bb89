/*
 * Holds the app's single screen wake lock behind synchronized methods shared by all callers. A
 * request creates and acquires a new lock only when none is held. A release lets go of a held lock
 * and drops the reference, so the next request builds a fresh one.
 */
package yo.alarm.lib;

import android.content.Context;
import android.os.PowerManager;

import app.core.SystemContext;

/**
 * The wake lock that keeps the screen on while a ringing alarm shows over the lock screen; one for
 * the app.
 */
public final class FullWakeLockHolder {
    public static final FullWakeLockHolder instance = new FullWakeLockHolder();

    private PowerManager.WakeLock wakeLock;

    private FullWakeLockHolder() {
    }

    public synchronized boolean isHeld() {
        return wakeLock != null && wakeLock.isHeld();
    }

    @SuppressWarnings("deprecation")
    public synchronized void requestWakeLock() {
        // Repeated requests do not acquire the lock more than once.
        if (isHeld()) {
            return;
        }
        PowerManager pm = (PowerManager) SystemContext.requireInstance().getContext().getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. ON_AFTER_RELEASE
        // keeps it lit a little while after the release.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "yo:alarm");
        wakeLock.acquire();
    }

    public synchronized void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            // Cleared even when the lock was no longer held, so isHeld() turns false and the next
            // request creates a new lock.
            wakeLock = null;
        }
    }
}
