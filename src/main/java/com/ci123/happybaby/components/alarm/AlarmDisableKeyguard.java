/*
 * Keeps one process-wide keyguard lock so an alarm can show over the lock screen. aquire disables
 * the keyguard only when no lock is held, and release re-enables it and clears both fields;
 * keyguardManager doubles as the held flag.
 */
package com.ci123.happybaby.components.alarm;

import android.app.KeyguardManager;
import android.content.Context;
import android.util.Log;

public class AlarmDisableKeyguard {
	private static KeyguardManager.KeyguardLock keyguardLock;
	private static KeyguardManager keyguardManager; 
	
	public static void aquire(Context context){
		Log.v("main", "Disableing Keyguard");
		if (null==keyguardManager){
			keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			keyguardLock = keyguardManager.newKeyguardLock("Alarm Keyguard Lock");
			keyguardLock.disableKeyguard();
		}
	}
	
	public static void release(){
		Log.v("main", "Releasing Keyguard");
		if (null!=keyguardManager){
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
			keyguardManager = null;
		}
	}
}
