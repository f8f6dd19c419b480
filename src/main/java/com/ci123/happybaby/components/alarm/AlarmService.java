/*
 * Long-running service that keeps an ongoing notification with id 1 showing the next alarm time.
 * While alive, it routes USER_PRESENT broadcasts to an Alarm receiver. Alarm.set_next_alarm starts
 * it with set_alarm and alarm_time extras, and a zero time removes the notification.
 */
package com.ci123.happybaby.components.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.ci123.happybaby.Happybaby;
import com.lansalix.happybaby.R;

import java.util.Calendar;

public class AlarmService extends Service{
    private NotificationManager mNM;
    private Alarm mReceiver;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v("main", "service on start command");
		// The intent is null when the system restarts the sticky service, so nothing is shown
		// then.
		if(intent != null){
	        Bundle bundle = intent.getExtras();  
	        if(bundle != null){  
	        	if (bundle.getBoolean("set_alarm")){
	        		long alarm_time = bundle.getLong("alarm_time");
	        		showNotification(alarm_time);
	        	}
	        }
		}
		
        // START_STICKY asks the system to recreate the service after it is killed, which registers
        // the receiver again in onCreate.
        return Service.START_STICKY; 
	}
	
	public void onCreate() {
		Log.v("main", "service on create");
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);   
		filter.setPriority(Integer.MAX_VALUE);   
        mReceiver = new Alarm();    
        // Registered on the service's context, so onDestroy must unregister it.
        this.registerReceiver(mReceiver, filter);  
	}
	
	public void onDestroy() {
		Log.v("main", "service on destroy");
        mNM.cancel(1);
        this.unregisterReceiver(mReceiver);
    }
	
	private void showNotification(Long alarm_time) {
		Log.v("main", "service show notification");
		if (alarm_time ==0){
			mNM.cancel(1);
		}else{
			CharSequence text = "["+getString(R.string.app_name)+"]"+"下一个闹钟";  
            CharSequence title = text;
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(alarm_time);
			// The notification text is the alarm moment in Date.toString form, while the title
			// carries the app name.
			text = calendar.getTime().toString();
            Notification notification = new Notification(R.drawable.aboutus_ico, text,
                    System.currentTimeMillis());
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, Happybaby.class), 0);
            notification.setLatestEventInfo(this, title, text, contentIntent);
            mNM.notify(1, notification);
		}
    }
}
