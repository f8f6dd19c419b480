/*
 * Holds one process-wide wake lock that turns the screen on for a firing alarm until
 * releaseCpuLock is called; repeated acquire calls return early while a lock is held.
 */
package com.ci123.happybaby.components.alarm;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class AlarmWakeLock {	
	private static PowerManager.WakeLock sCpuWakeLock;
	
	public static void acquireCpuWakeLock(Context context) {
		Log.v("main", "Acquiring cpu wake lock");
        if (sCpuWakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP switches the screen on at once, and ON_AFTER_RELEASE keeps it lit
        // briefly after release.
        sCpuWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | 
        							  PowerManager.ACQUIRE_CAUSES_WAKEUP | 
        							  PowerManager.ON_AFTER_RELEASE, Alarm.ALARM_ALERT_ACTION);
        sCpuWakeLock.acquire();
        
    }

    public static void releaseCpuLock() {
    	Log.v("main", "Releasing cpu wake lock");
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }
}
