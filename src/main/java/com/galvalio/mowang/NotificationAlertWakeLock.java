/*
 * Keeps at most one partial CPU wake lock in a static field shared by the whole process. acquire
 * does nothing while a lock is held, and release frees the lock and clears the field, so the next
 * acquire creates a fresh one.
 */
package com.galvalio.mowang;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while NotificationService, started by an alarm, sets the next one.
 */
public class NotificationAlertWakeLock {
    private static PowerManager.WakeLock sCpuWakeLock = null;

    public static void acquireCpuWakeLock(Context context) {
        if (sCpuWakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mowang:notification_alert");
        sCpuWakeLock.acquire();
    }

    public static void releaseCpuLock() {
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }
}
