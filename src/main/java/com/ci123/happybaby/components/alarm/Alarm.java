/*
 * Schedules and delivers the app's alarms. set_next_alarm reads repeating alarms from alarm.dat
 * and one-off sleep alarms from alarm_sleep.dat. It arms one RTC_WAKEUP broadcast back to this
 * receiver for the earliest upcoming alarm, or cancels it, and passes that time to AlarmService
 * for its notification. When the broadcast arrives and Happybaby is active, onReceive gives the
 * alarm index to Lua through Raw_bridge_open_alarm; otherwise it wakes the screen, drops the
 * keyguard and, after a delay, calls Lua or launches the activity. Other broadcasts only make sure
 * AlarmService is running.
 */
package com.ci123.happybaby.components.alarm;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ci123.happybaby.Happybaby;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.EncodingUtils;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Alarm extends BroadcastReceiver {
	public static final String ALARM_ALERT_ACTION = "com.lansalix.happybabby.ALARM_ALERT";
	/**
	 * These fields let the delayed task, which runs on the timer's own thread, reach the alert's
	 * intent and context.
	 */
	private Timer mTimer;
	private Intent mIntent;
	private Context mContext;
	
	 public class AlarmModel{
		 public boolean is_shake;
		 public boolean is_off;
		 public int sleep_time;
		 public int min;
		 public int hour;
		 public float volume;
		 public int days;
		 public int hero;
		 
		 /**
		  * Returns today at hour:min:00 if today is enabled and that moment is still ahead, else
		  * the same clock time on the next enabled weekday.
		  */
		 public long alarm_time(){
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.set(Calendar.HOUR_OF_DAY, this.hour);
			calendar.set(Calendar.MINUTE, this.min);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			long today_time = calendar.getTimeInMillis();
			// Maps Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7, so digit i of days,
			// counted from the units digit, is weekday i+1 with Monday first.
			int curr_w = calendar.get(Calendar.DAY_OF_WEEK)-1;
			if (curr_w==0){
				curr_w = 7;
			}
			// days holds one decimal digit per weekday, 1 meaning enabled
			boolean[] weeks = new boolean[7];
			 for(int i=0;i<weeks.length;i++) {
				 // Example: days=1000001 marks only weeks[0] (Monday) and weeks[6] (Sunday).
				 weeks[i] = (Math.floor(this.days/(Math.pow(10,i)))%10) == 1;
			 }
			if (weeks[curr_w-1] && (System.currentTimeMillis()<today_time)){
				return today_time;
			}else{
				// If no day is enabled, or today is the only enabled day and its time has passed,
				// the search stops at week_add=7, giving the same time one week later.
				int week_add = 0;
				while (true){
					curr_w += 1;
					if (curr_w>7){
						curr_w = 1;
					}
					week_add += 1;
					if (weeks[curr_w-1] || (week_add>=7))
						break;
				}
				today_time += week_add*24*60*60*1000;
				return today_time;
			}
		 }
	 }
	
	 /**
	  * idx is the sleep alarm's own index and is sent as the broadcast's idx directly, not its
	  * position in the file.
	  */
	 public class SleepAlarmModel{
		 public int idx;
		 public int year;
		 public int month;
		 public int day;
		 public int hour;
		 public int min;
		 public int sec;
		 
		 public long alarm_time(){
			 Calendar calendar = Calendar.getInstance();
			 calendar.set(Calendar.YEAR, this.year);
			 // Stored months are 1-based; Calendar months start at 0.
			 calendar.set(Calendar.MONTH, this.month-1); 
			 calendar.set(Calendar.DAY_OF_MONTH, this.day);
			 calendar.set(Calendar.HOUR_OF_DAY, this.hour);
			 calendar.set(Calendar.MINUTE, this.min);
			 calendar.set(Calendar.SECOND, this.sec);
			 calendar.set(Calendar.MILLISECOND, 0);
			 return calendar.getTimeInMillis();
		 }
	 }

    @Override  
    public void onReceive(Context context, Intent intent) {
    	mIntent = intent;
    	mContext = context;
    	
    	Log.v("main", "Alarm.java enter onReceive");
    	ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);  
        if ( intent.getAction().equals(Intent.ACTION_TIME_TICK) ){  
    	    List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);  
    	    for (ActivityManager.RunningServiceInfo info : services) {
    	    }
        } 
        
        // Any other action, such as the USER_PRESENT broadcast AlarmService registers for, starts
        // AlarmService only if it is not among the running services.
        if (!intent.getAction().equals(ALARM_ALERT_ACTION) ) {
	        boolean service_running = false;
	        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
	        for (ActivityManager.RunningServiceInfo info : services) {
	        	if ("com.ci123.happybaby.components.alarm.AlarmService".equals(info.service.getClassName())) {
	        		service_running = true;
	            }
	        }
	        if (!service_running){
	        	context.startService(new Intent(context, AlarmService.class));
	        }
        } else {
        	if (Happybaby.is_active()){
        		Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                Log.v("main", String.format("Alarm.java receive on %d:%d:%d",
                		calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)));
        		int alarm_idx = intent.getExtras().getInt("idx");
                Log.v("main", String.format("alarm.java receive idx: %d", alarm_idx));
        		Log.v("main", String.format("Alarm.java open alarm %d", alarm_idx));
        		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("Raw_bridge_open_alarm", String.format("%d", alarm_idx));
        	} else {
        		// The wake lock and the disabled keyguard stay held in those classes' static
        		// fields until their release methods are called.
        		AlarmWakeLock.acquireCpuWakeLock(context);
           		AlarmDisableKeyguard.aquire(context);
           		// The 2000 ms delay lets the screen wake and the keyguard drop before the alarm is
           		// opened. The timer's thread is made for this alert alone and ends after it.
           		mTimer = new Timer();
           		mTimer.schedule(new TimerTask() {
    				@Override
    				public void run() {
    					on_unlock_finish();
    					mTimer.cancel();
    				}
    			}, 2000);
        	}
        }
    }  
    
    /**
     * Rechecks is_active because the activity may have started or stopped during the delay;
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's context.
     */
    private void on_unlock_finish(){
    	Log.v("main", "unlock finish");
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(System.currentTimeMillis());
        int alarm_idx = mIntent.getExtras().getInt("idx");
        Log.v("main", String.format("alarm.java receive idx: %d", alarm_idx));
		Log.v("main", String.format("Alarm.java open alarm %d", alarm_idx));
		if (Happybaby.is_active()){
			Log.v("main", "HappyBaby 处于激活状态， 直接调用LuaBridge");
    		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("Raw_bridge_open_alarm", String.format("%d", alarm_idx));
		}else{
			Log.v("main", "HappyBaby Activity 不存在， 重新创建");
			Intent it = new Intent();
    		it.putExtra("idx", mIntent.getExtras().getInt("idx"));
	     	it.setClass(mContext, Happybaby.class);
	    	it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	     	mContext.startActivity(it);
		}
    }
    
    /**
     * set_idx is the 1-based alarm.dat position of the alarm just set, and only that alarm gets a
     * countdown toast. An alarm_time of 0l means nothing has been chosen yet.
     */
    public static void set_next_alarm(Context context, int set_idx){
    	Gson gson = new Gson();
    	
    	long alarm_time = 0l;
    	int idx = -1;
    	
    	// read normal alarm datas
    	JsonArray alarm_datas = read_alarm_data(context, "alarm.dat");
    	if (alarm_datas!=null){
    		for (int i=0;i<alarm_datas.size();i++){
    			AlarmModel alarm_model = gson.fromJson(alarm_datas.get(i), AlarmModel.class);
    			
    			if (alarm_model.is_off) 
    				continue;
    			
    			long time = alarm_model.alarm_time();
    			
    			if (set_idx == i+1){

                    // Example: an alarm 2 h 5 min 30 s ahead is 7530000 ms away. The long
                    // divisions give d=2 and 125 minutes, so m=125%60=5. m is at least 1, and
                    // hours appear only when d>0.
                    double d = Math.floor((time - System.currentTimeMillis()) / 1000 / 60 / 60);
                    double m = Math.max(1, Math.ceil((time - System.currentTimeMillis()) / 1000 / 60) % 60);

                    String toast_info;
                    if (d > 0){
                        toast_info = String.format("%.0f小时%.0f分后，闹钟将响起", d, m);
                    }else{
                        toast_info = String.format("%.0f分之后，闹钟将响起", m);
                    }
					Happybaby.bridge_show_toast(toast_info);
				}
    			
    			// The earliest time wins; on a tie the alarm just set takes the index.
    			if (alarm_time==0l){
    				alarm_time = time;
    				idx = i+1;
    			}
    			if (alarm_time>time){
    				alarm_time = time;
    				idx = i+1;
    			}else if (alarm_time==time){
    				if (set_idx==i+1){
    					idx = set_idx;
    				}
    			}
    		}
    	}
    	
    	// read sleep alarm datas
    	JsonArray sleep_datas = read_alarm_data(context, "alarm_sleep.dat");
    	if (sleep_datas!=null){
    		for (int i=0;i<sleep_datas.size();i++){
    			JsonElement sleep_data = sleep_datas.get(i);
    			if (sleep_data.isJsonNull())
    				continue;
	    		SleepAlarmModel sleepAlarmModel = gson.fromJson(sleep_data, SleepAlarmModel.class);
	            long time = sleepAlarmModel.alarm_time();
	            Log.v("Alarm", "sleep time "+time);
	            // Past sleep alarms are skipped; on equal times the earlier entry keeps the slot.
	            if (time>=System.currentTimeMillis()){
	        		if (alarm_time==0l || alarm_time>time){
	        			alarm_time = time;
	        			idx = sleepAlarmModel.idx;
	            	}
	            }
	        }
    	}
        
        Intent it = new Intent(); 
		it.setAction(ALARM_ALERT_ACTION); 
		it.setClass(context, Alarm.class); 
		
		// Request code 0 with the same action and class makes one pending broadcast serve all
		// alarms. FLAG_CANCEL_CURRENT replaces the previous one, and the cancel branch builds an
		// equal intent so AlarmManager can match and remove it.
		if (idx>0 && alarm_time>System.currentTimeMillis()){
			it.putExtra("idx", idx);
			PendingIntent sender = PendingIntent.getBroadcast( context, 0, it, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager managerset = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			managerset.set(AlarmManager.RTC_WAKEUP, alarm_time, sender);
			Log.v("mainALarm", "alarm wake up");
		}else{
			Log.v("Alarm", "取消闹钟");
			// Zero tells AlarmService to remove its notification.
			alarm_time = 0;
			PendingIntent sender = PendingIntent.getBroadcast( context, 0, it, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE );
			manager.cancel(sender);
			Log.v("mainAlarm", "alarm cancel");
		}

        Intent service_it = new Intent(context, AlarmService.class);
        service_it.putExtra("set_alarm", true);
        service_it.putExtra("alarm_time", alarm_time);
        context.startService(service_it);
    }
    
    /**
     * Returns the content as a JSON array, or null when the file holds 2 bytes or fewer, such as
     * "[]", or when opening, reading or parsing throws; available() is used as the file length.
     */
    private static JsonArray read_alarm_data(Context context, String filename){
    	try{
    		JsonArray alarm_datas = null;
        	FileInputStream fileInputStream = context.openFileInput(filename); 
        	int length = fileInputStream.available(); 
        	if (length>2){
        		byte [] buffer = new byte[length]; 
        		fileInputStream.read(buffer); 
        		String alarm_str = EncodingUtils.getString(buffer, "UTF-8"); 
        		Log.v("mainAlarm", alarm_str);
        		fileInputStream.close();
        		
        		alarm_datas = new JsonParser().parse(alarm_str).getAsJsonArray();
        	}
        	else
        		fileInputStream.close();
        	return alarm_datas;
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return null;
    }
}
