/*
 * Starts and stops a repeating device vibration; the Vibrator is kept in a static field so
 * stop_vibrate can cancel it.
 */
package com.ci123.happybaby.components.alarm;

import android.content.Context;
import android.os.Vibrator;

public class AlarmVibrator {
	private static final long[] sVibratePattern = new long[] { 500, 500 };
	private static Vibrator vibrator;
	
	public static void start_vibrate(Context context){
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// The pattern waits 500 ms, then vibrates 500 ms; repeat index 0 loops it until cancel.
		vibrator.vibrate(sVibratePattern, 0);
	}
	
	public static void stop_vibrate(){
		if (vibrator!=null){
			vibrator.cancel();
			vibrator = null;
		}
	}
}
