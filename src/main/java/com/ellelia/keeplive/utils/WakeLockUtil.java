package com.ellelia.keeplive.utils;

import android.content.Context;
import android.os.PowerManager;

public final class WakeLockUtil {
    private WakeLockUtil() {
    }

    /** Takes a wake lock that turns the screen on; it times out after timeoutMs. */
    @SuppressWarnings("deprecation")
    public static PowerManager.WakeLock acquireWakeLock(Context context, long timeoutMs) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "fun-keeplive:wake");
        wakeLock.acquire(timeoutMs);
        return wakeLock;
    }

    public static void release(PowerManager.WakeLock wakeLock) {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
