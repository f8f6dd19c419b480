/*
 * Holds a foreground flag that every start request rewrites; binding is refused, since onBind
 * returns null.
 */
package com.lansalix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/*
 * 记录程序是否在前台运行: Happybaby 在 onResume 时带 happybaby_run=true 启动本服务, onPause 时不带
 */
public class PushService extends Service {
	private boolean happybaby_run = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, which a sticky restart may bring, and a missing extra both read as false.
		happybaby_run = intent != null && intent.getBooleanExtra("happybaby_run", false);
		Log.v("PushService", "happybaby_run=" + happybaby_run);
		return Service.START_STICKY;
	}
}
