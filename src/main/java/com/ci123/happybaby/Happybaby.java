/*
 * Hosts the Cocos2d-x game in one activity and exposes static methods, most of them prefixed
 * bridge_, for the game script to call for alarms, volume, web pages, sharing, downloads and
 * analytics. onCreate stores the activity in s_instance, starts AlarmService and runs onNewIntent,
 * which builds m_handler on the main thread. Each static method then either posts a Bundle keyed
 * by "from" to m_handler or wraps its work in runOnUiThread, so dialogs and activity launches
 * happen on the main thread. Results go back to the script through Cocos2dxLuaJavaBridge
 * callbacks. Shared static state includes m_login_type, which picks the page goto_activity_page
 * opens, and progress_list, which holds download progress. onResume and onPause pair the wake
 * lock, the m_is_active flag and the PushService notice.
 */
package com.ci123.happybaby;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ci123.happybaby.components.alarm.Alarm;
import com.ci123.happybaby.components.alarm.AlarmDisableKeyguard;
import com.ci123.happybaby.components.alarm.AlarmService;
import com.ci123.happybaby.components.alarm.AlarmVibrator;
import com.ci123.happybaby.components.alarm.AlarmWakeLock;
import com.ci123.happybaby.wallpaper.WallPaperActivity;
import com.lansalix.NetworkManager;
import com.lansalix.PushService;
import com.lansalix.SocialShare;
import com.lansalix.TencentConnect;
import com.lansalix.web.WebActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

/**
 * Extends Cocos2dxActivity, which supplies the GL view and the inherited getContext; all bridge
 * state is static, so it belongs to whichever instance last ran onCreate or onNewIntent.
 */
public class Happybaby extends Cocos2dxActivity
{
    /**
     * Created in onNewIntent on the main thread, so messages that the static methods post from any
     * thread are handled there; each Bundle carries a "from" id that handleMessage matches against
     * the constants below.
     */
    private static Handler m_handler;

    /**
     * Set in onCreate and again in onNewIntent; the static methods dereference it, so they must
     * not run before onCreate.
     */
    public static Cocos2dxActivity s_instance;
    private static TencentConnect m_TencentConnect;

    /**
     * True only between onResume and onPause; read through is_active.
     */
    private static boolean m_is_active = false;

    /**
     * Acquired in onResume and released in onPause, so each acquire has one matching release and
     * the screen is kept dim-on only while the activity is in front.
     */
    PowerManager.WakeLock mWakeLock;
    private static final String LOGTAG = "Happybaby";

    public static final int HANDLER_GOTO_NEXTPAGE = 1;
    /**
     * These values go under the "from" key of a handler message, and each selects one branch in
     * handleMessage.
     */
    private static final int HIDE_LOGO = 23;
    private static final int CHECK_VERSION = 25;
    static final int CHECK_ONLINE_VERSION = 26;
    private static final int QQ_VERIFY = 40;
    private static final int POP_DOWNLOAD_ERROR = 27;
    static final int CHECK_VERSION_SHOW_SAME = 28;
    /**
     * Request code for WebActivity launches; onActivityResult uses it to tell web page results
     * apart from share-login callbacks.
     */
    private static final int EVENT_ACTIVITY = 101;

    private static final String m_activity_list_url = "http://activity.example/webroot/main.php?action=mobile_activity_list.html";
    private static final String m_activity_url = "http://activity.example/webroot/main.php?action=mobile_info.html&openid=";
    /**
     * A value of 1 or 2 selects the page that goto_activity_page opens; it is reset to 0 after
     * use, and any other value opens nothing.
     */
    private static int m_login_type;

    public static int callbackFunction;
    public static String tencent_result;

    Bitmap bitmap = null;
    /**
     * One dialog is kept for the whole process; later calls move it to the new time and show it
     * again instead of building another.
     */
    public static TimePickerDialog timePickerDialog = null;

    /**
     * Lets bridge_jump_to_other_app start a launch at most once per two-second window.
     */
    private static boolean intent_mark = false;

    /**
     * Each entry is read as [idx, progress, cancel flag]: bridge_get_download_progress reports
     * slots 0 and 1, and bridge_download_cancel sets slot 2 to 1; the same list is handed to
     * UpdateHandler.download_extra_app.
     */
    private static ArrayList<int[]> progress_list = new ArrayList<int[]>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.getApplicationContext();
        // Must be set before TencentConnect is built, because that constructor receives it.
        s_instance = this;

        m_TencentConnect = new TencentConnect(s_instance);
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        this.mWakeLock  = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"My Tag");

        /* debug */
        Log.v(LOGTAG, "on create");

        /* 启动闹钟服务 */
        Intent it = new Intent(this, AlarmService.class);
        this.startService(it);

        // Sends the launch intent down the same path as later intents, which builds m_handler and
        // lets bridge_check_alarm see an alarm index on a cold start.
        onNewIntent(this.getIntent());
    }

    /**
     * lua_version is the version the script saved under DataManager "version"/"version", and
     * java_version is the installed package's versionName.
     */
    public static void java_version_judge(){
        String lua_version = (String)DataManager.load("version","version");
        String java_version="";
        try {
            PackageInfo pi=s_instance.getPackageManager().getPackageInfo(s_instance.getPackageName(), 0);
            java_version = pi.versionName;
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        System.out.println("Lua version:  "+lua_version);
        System.out.println("JAVA version: "+java_version);

        // The dot is escaped because split takes a regex, where a bare "." would match every
        // character.
        String split[] = java_version.split("\\.");

        // Compared part by part as numbers, so "2.10" is greater than "2.9"; the folders of the
        // major versions before this one are emptied.
        if (CheckVersion.compare_version(java_version, lua_version)>0) {
            // Example: versionName "3.1.0" gives split[0] = "3", so the loop runs for i = 1 and 2,
            // emptying files/v1/ and files/v2/ while files/v3/ is left alone.
            for (int i=1; i < Integer.parseInt(split[0]);i++){
                String path = s_instance.getFilesDir().getPath()+"/v"+i+"/";
                deleteFilesByDirectory(new File(path));
            }
        }
    }

    /**
     * Removes only the direct entries of the folder; File.delete fails on a subfolder that still
     * has contents, so such subfolders and the folder itself remain.
     */
    private static void deleteFilesByDirectory(File directory) {
        if (directory != null && directory.exists() && directory.isDirectory()) {
            for (File item : directory.listFiles()) {

                item.delete();
            }
        }
    }


    public static TencentConnect getTencentConnect()
    {
        return m_TencentConnect;
    }
    
    /*
     * 获取当前设备的屏幕宽度
     */
	public static int getScreenWidth()
	{
		DisplayMetrics dm = new DisplayMetrics();
		Happybaby.s_instance.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	public static float getScreenDensity()
	{
		DisplayMetrics dm = new DisplayMetrics();
		Happybaby.s_instance.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Returns dots per inch, for example 320 or 480, widened to float.
		return dm.densityDpi;
	}	
	
	public static int getScreenHeight()
	{
		DisplayMetrics dm = new DisplayMetrics();
		Happybaby.s_instance.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}
	

	/**
	 * Reached from the CHECK_VERSION branch of handleMessage, so it runs on the main thread; type
	 * is the value bridge_check_version cast from float.
	 */
	public void CheckVersion(int type){
		CheckVersion cVersion = new CheckVersion(this.getPackageManager(), this.getPackageName(), this,m_handler);
		cVersion.do_version_check(type);
	}
	
    @Override
    public void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
        this.mWakeLock.acquire();

        /* debug */
        Log.v(LOGTAG, "on resume");

        m_is_active = true;
        
        /* 通知PushService程序在前台运行 */
        Intent it = new Intent(this, PushService.class);
        // The "happybaby_run" extra marks the app as in front; onPause starts the same service
        // without the extra to mark that it has left.
        it.putExtra("happybaby_run", true);
        this.startService(it);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
        this.mWakeLock.release();
        
        /* debug */
        Log.v(LOGTAG, "on pause");

        m_is_active = false;

        /* 通知PushService程序离开前台 */
        this.startService(new Intent(this, PushService.class));

        /* 释放设备cpu和屏幕的唤醒锁, 退出前台之后就不需要可以关闭屏幕 */
        AlarmWakeLock.releaseCpuLock();
        AlarmDisableKeyguard.release();

        /* 确保停止了震动, back or home button 有可能没走到 */
        AlarmVibrator.stop_vibrate();
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView()
    {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Asks for 5 red, 6 green and 5 blue bits, no alpha, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result codes come from WebActivity: 501 opens the activity page with the stored openid,
		// 502 starts a QQ login with stored credentials, 503 only logs a title, 504 reopens the
		// list, and any other code is only logged.
		if(requestCode == EVENT_ACTIVITY) {
			System.out.println("web_resultCode=" + resultCode);
			switch(resultCode){
			case 404:
				System.out.println("[ERROR] enter activitylist page without result type");
				break;
			case 501:
				//已登录
				goto_activity_page_by_eventList();
				break;
			case 502:
				//未登录
				String openid = DataManager.load("user.dat","qq.openid").toString();
				String access_token = DataManager.load("user","qq.access_token").toString();
				String expires_in = DataManager.load("user","qq.expires_in").toString();
				m_TencentConnect.doLogin(openid,access_token,expires_in,1);
				break;
			case 503:
				if(data.getExtras().getString("title")!=null){
					System.out.println("title is "+data.getExtras().getString("title"));					
				}
				break;
			case 504:
				// 直接显示活动列表
				bridge_show_web_view(m_activity_list_url, "活动列表",1);
				break;
			default: 
				System.out.println("[ERROR] Return from webActivity with undefined resultCode");
			}			
		} else {
			//友盟分享登录部分回调
			UMSsoHandler ssoHandler = SocialShare.mController.getConfig()
					.getSsoHandler(requestCode);
			if (ssoHandler != null) {
				ssoHandler.authorizeCallBack(requestCode, resultCode,
						data);
			}
		}
	}


    /*
     * 通知当前程序是否存于前台
     */
    public static boolean is_active ()
    {
        return m_is_active;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // setIntent makes getIntent return this newest intent, which bridge_check_alarm reads;
        // without it, an alarm that brings back a running activity would not be seen.
        setIntent(intent);

        // A new handler replaces the old one on every new intent; messages already queued keep
        // their old target, which is still attached to the main looper.
        m_handler = new Handler() 
        {    
		    @Override         
		    public void handleMessage(Message msg) 
		    {
		    	Bundle inside = msg.getData();
		    	int func = inside.getInt("func");
		    	Log.v("luajava", "funcion id in handle  is "+func);
		    	
		    	/* dispatch on the sender id */
		    	Log.v("happybaby", ""+inside.getInt("from"));
		    	
		    	// The checks are separate ifs, but each "from" value equals at most one constant,
		    	// so at most one branch runs; a Bundle with no "from" key reads as 0 and matches
		    	// none.
		    	if(inside.getInt("from") == HIDE_LOGO)
		    	{
		    		hideLogoPicture();
		    	}
		    	
		    	if(inside.getInt("from") == CHECK_VERSION){
		    		int type = inside.getInt("type");
		    		CheckVersion(type);
		    	}
		    	
		    	if(inside.getInt("from") == CHECK_ONLINE_VERSION){
		    		CheckVersion.show_dialog();
		    	}
		    	
		    	if(inside.getInt("from") == CHECK_VERSION_SHOW_SAME){
		    		CheckVersion.show_same_dialog();
		    	}
		    	
		    	if(inside.getInt("from") == POP_DOWNLOAD_ERROR){
		    		Happybaby.this.pop_download_error();
		    	}
		    	
		    	if(inside.getInt("from") == QQ_VERIFY){
		    		System.out.println(inside.getInt("from"));
		    		
		    		Toast.makeText(Happybaby.s_instance, "正在跳转QQ", Toast.LENGTH_SHORT).show();
		    		// Starts QQ login with an empty openid and no token, unlike the 502 result
		    		// path, which passes the saved ones.
		    		m_TencentConnect.doLogin("", null,null,1);
		    		
		    		MobclickAgent.updateOnlineConfig( s_instance );  
		    	      //获取友盟在线参数
		    		    MobclickAgent.setDebugMode(true);
		    	}
		    	
		    	
		    	
		    }
		};
		
		Happybaby.s_instance = this;
    }
    
    /*==========================================================================*/

    /*
     * 进入QQ认证界面
     */
    public static void bridge_jump_to_verify(float val){
    	// The caller's float is cast to int: 1 later opens the activity page and 2 the address
    	// page, once the login result reaches goto_activity_page.
    	Happybaby.m_login_type = (int)val;
    	
    	Message msg = new Message();
    	Bundle bundle = new Bundle();
    	bundle.putInt("from", QQ_VERIFY);
    	msg.setData(bundle);
    	m_handler.sendMessage(msg);
    	
    }
    
    /*
     * 退出游戏
     */
    public static void bridge_exit()
    {
    	// Ends Umeng's session first, because System.exit stops the process without running
    	// onPause or onDestroy.
    	MobclickAgent.onKillProcess(s_instance); //结束友盟统计进程服务
    	
    	/* 让程序完全退出*/
    	System.exit(0);
    }
    
    /*
     * 检查是否有闹钟触发, 检查后会重置intent buffer, 理论上只读一次
     */
    public static int bridge_check_alarm()
    {
    	Intent it = Happybaby.s_instance.getIntent();
    	Bundle bundle = it.getExtras();
    	
    	if (bundle == null)
    		return -1;
    	
    	// getInt returns 0 when "idx" is absent, so only positive indices count. Example: an alarm
    	// intent with idx 3 returns 3 and the extra becomes -1, so the next call returns -1.
    	int i = bundle.getInt("idx");
    	if (i > 0)
    	{
	    	Log.v(LOGTAG, String.format("alarm %d 启动", i));
	    	it.putExtra("idx", -1);
	    	return i;
    	}
    	
    	return -1;
    }
    
    /*
     * 设置闹钟
     */
    public static void bridge_set_alarm(int set_idx)
    {
    	Alarm.set_next_alarm(getContext(), set_idx);
    }
    
    /*
     * 震动设备
     */
    public static void bridge_set_vibrator(boolean is_start)
    {
    	if (is_start)
    	{
    		AlarmVibrator.start_vibrate(Happybaby.s_instance);
    	}
    	else
    		AlarmVibrator.stop_vibrate();
    	
    }

    /*
     * 获取当前媒体音量级数
     */
    public static float bridge_get_music_volume()
    {
        AudioManager aM = (AudioManager) getContext( ) .getSystemService(Context.AUDIO_SERVICE);
        int curr = aM.getStreamVolume(AudioManager.STREAM_MUSIC);

        int max = aM.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Float division of the current step by the maximum, for example step 6 of 15 gives 0.4.
        return 1.0f * curr / max;
    }

    /*
     * 设置当前媒体音量级数
     */
    public static void bridge_set_music_volume(float volume)
    {
        AudioManager aM = (AudioManager) getContext( ) .getSystemService(Context.AUDIO_SERVICE);

        int max = aM.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Truncates toward zero, so 0.5 on a 15-step stream sets step 7; flag 0 changes the volume
        // without showing the system volume panel.
        aM.setStreamVolume(AudioManager.STREAM_MUSIC,(int)(max * volume), 0);
    }

    /*
     * 弹出时间设置界面(异步)
     */
    public static void bridge_call_time_picker(final int hour, final int min)
    {
    	Happybaby.s_instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	if (timePickerDialog != null)
            	{
            		timePickerDialog.updateTime(hour, min);
            		timePickerDialog.show();
            	}
                else
                {
                	// The listener is attached once and kept by the reused dialog; the final false
                	// shows 12-hour mode, while hour is still 0 to 23.
                	timePickerDialog =  new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener()
                    {
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
                        {
                        	Log.v("main", String.format("hour:%d,min:%d", hourOfDay, minute));
                        	// Hour and minute are sent without zero padding, so 7:05 arrives as
                        	// "7:5".
                        	Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("Raw_bridge_callback", hourOfDay + ":" + minute);
                        }
                    }, hour, min, false);
            	     
                	timePickerDialog.show();
                }
            }
        });
    }
    
    /*
     * 呼叫内置浏览器, 打开指定网页
     */
    public static void bridge_show_web_view(final String url, final String title)
    {
    	Happybaby.s_instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	Intent it = new Intent(Happybaby.s_instance, WebActivity.class); 
            	it.putExtra("url", url);
            	it.putExtra("title", title);
            	// -1 stands for a page opened without login state; the other overload passes the
            	// caller's value instead.
            	it.putExtra("hasLogin", -1);
            	
            	Happybaby.s_instance.startActivityForResult(it, EVENT_ACTIVITY); 
            }
        });
    }

    /*
     * 呼叫内置浏览器, type作为hasLogin参数传给WebActivity
     */
    public static void bridge_show_web_view(final String url, final String title, float type)
    {
    	int hasLogin = (int) type;
    	// Sets 1 whatever type is, so a later goto_activity_page opens the activity page.
    	Happybaby.m_login_type = 1;
    	Happybaby.s_instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	Intent it = new Intent(Happybaby.s_instance, WebActivity.class); 
            	it.putExtra("url", url);
            	it.putExtra("title", title);
            	it.putExtra("hasLogin", hasLogin);
            	
            	Happybaby.s_instance.startActivityForResult(it, EVENT_ACTIVITY); 
            }
        });
    }

    /*
     * 提供当前的网络状态
     */
    public static String bridge_get_network_state()
    {
        return NetworkManager.get_connected_state(Happybaby.s_instance);
    }

    /*
     * 显示设备网络设置
     */
    public static void bridge_show_network_setting()
    {
    	Happybaby.s_instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	NetworkManager.show_setting_dialog(Happybaby.s_instance);
            }
        });
    }

    /*
     * 显示提示信息
     */
    public static void bridge_show_toast(final String msg)
    {
    	Happybaby.s_instance.runOnUiThread(new Runnable()
    	{
            public void run()
            {
            	Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT); 
            	toast.setGravity(Gravity.CENTER, 0, 0);
            	toast.show();
            }
         });
    }
    
    /*
     * 隐藏登入图片
     */
    public static void bridge_hide_logo_view()
    {
    	Message msg = new Message();
    	Bundle bundle = new Bundle();
    	bundle.putInt("from", HIDE_LOGO);
    	msg.setData(bundle);
    	m_handler.sendMessage(msg);
    }
    
    /**
     * Starts CrashHandler with this process id under the "pid" extra; pop_download_error also
     * reaches it by calling with 0.
     */
    public static void nativeCrashed(int signal)
    {
        Log.d("main", "##################crashed##################");      
 
        int pid = android.os.Process.myPid();
         Log.d("main", "pid: " + pid);
        
       Intent intent = new Intent(s_instance, com.ci123.happybaby.CrashHandler.class);
        intent.putExtra("pid", pid);
        s_instance.startActivity(intent);
    }

    /*
     * 进入壁纸界面
     */
    public static void bridge_jump_to_wallpaper_view()
    {
    	Happybaby.s_instance.runOnUiThread(new Runnable()
        {   
        	
            public void run()
            {
            	Intent intent = new Intent(Happybaby.s_instance,WallPaperActivity.class);
    			Happybaby.s_instance.startActivity(intent);
            }
        });     
    	
    }

    /*
     * 调用友盟微信分享
     */
    public static void bridge_share_to_wx_friend(final String title, final String content, final String click_url, final String image_url)
    {
    	Happybaby.s_instance.runOnUiThread(new Runnable()
        {            
            public void run()
            {
            	SocialShare.to_wx_friend(Happybaby.s_instance, title, content, click_url, image_url);
            }
        });     
    }
   
    public static void bridge_share_to_wx_circle(final String title, final String content, final String click_url, final String image_url)
    {
    	Happybaby.s_instance.runOnUiThread(new Runnable()
        {            
            public void run()
            {
            	SocialShare.to_wx_circle(Happybaby.s_instance, title, content, click_url, image_url);
            }
        });     
    	
    }

    /*
     * 调用友盟QQ分享
     */
    public static void bridge_share_to_qq(final String title, final String content, final String click_url, final String image_url)
    {
        // 设置QQ分享内容
    	Happybaby.s_instance.runOnUiThread(new Runnable()
        {            
            public void run()
            {
            	SocialShare.to_qq(Happybaby.s_instance, title, content, click_url, image_url);
            }
        });     
    	
    }
    
    /*
     * 调用友盟QQ空间分享
     */
    public static void bridge_share_to_qzone(final String title, final String content, final String click_url, final String image_url)
    {
        Happybaby.s_instance.runOnUiThread(new Runnable()
        {            
            public void run()
            {
            	SocialShare.to_qzone(Happybaby.s_instance, title, content, click_url, image_url);
            }
        });     
    	
    }
    
    /*
     * 调用检测游戏更新
     */
    public static void bridge_check_version(float typ){
    	// Posted to m_handler so the version check and its dialogs run on the main thread,
    	// whatever thread the caller uses.
    	Message msg = new Message();
    	Bundle bundle = new Bundle();
    	int type = ((int) typ);
    	bundle.putInt("from", CHECK_VERSION);
    	bundle.putInt("type", type);
    	msg.setData(bundle);
    	m_handler.sendMessage(msg);
    }    
    
    /*
     * 调用友盟进行事件统计
     */
    public static void bridge_umeng_event(final String id, final String json, final boolean is_val, final int val)
    {
    	Happybaby.s_instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	// getString turns every JSON value into text, so {"n":3} puts "3" into the map.
            	HashMap<String,String> map = new HashMap<String, String>();
                try
                {
                    // If parsing fails partway, the keys already read stay in the map; null, "{}"
                    // or a failure before the first key leaves it empty.
                    if (json != null)
                    {
                        JSONObject jsonObject = new JSONObject(json);
                        Iterator<String> iterator = jsonObject.keys();

                        while (iterator.hasNext())
                        {
                            String key = iterator.next();
                            String value = jsonObject.getString(key);

                            map.put(key, value);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // With no attributes the event is sent by id alone, and is_val and val are
                // ignored.
                if (map.isEmpty())
                {
                    MobclickAgent.onEvent(Happybaby.s_instance, id);
                }
                else 
                {
                	if (is_val)
                		MobclickAgent.onEventValue(Happybaby.s_instance, id, map, val);
                	else
                		MobclickAgent.onEvent(Happybaby.s_instance, id, map);
                }
            }
         });
    }

    /*
     * 下载游戏扩展包apk文件
     * Address 	下载包的http地址
     * idx		下载包的idx索引号
     */
    public static void bridge_download_extra_app(final String Address, final float idx)
    {
    	System.out.println("enter bridge_download_extra_app");
    	// Only the "wifi" state skips the prompt; any other state, including no connection, asks
    	// before spending mobile data. The prompt is built on the UI thread, as the Lua side calls
    	// from its own.
    	if( !"wifi".equals(NetworkManager.get_connected_state(s_instance)) )
    	{
    		s_instance.runOnUiThread(new Runnable()
    		{
    			public void run()
    			{
    		new AlertDialog.Builder(s_instance).setTitle("网络设置提示").setMessage ("当前使用的不是WIFI，下载将消耗流量，是否继续下载？")
  			   .setCancelable(false)
  			   .setPositiveButton("更新", new DialogInterface.OnClickListener(){
  					    
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The download starts only from this button; the other two buttons leave
						// progress_list unchanged.
						UpdateHandler.download_extra_app(Address, idx, progress_list, s_instance);
					}
  				 })
  			   .setNeutralButton("去设置", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NetworkManager.jump_to_wifi_setting(s_instance);
					}
				})
  			   .setNegativeButton("以后更新", new DialogInterface.OnClickListener(){
					    
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();  
    			}
    		});
    	}
    	else
    		UpdateHandler.download_extra_app(Address, idx, progress_list, s_instance);
    }
    
    /*
     * 取消下载任务
     */
    public static void bridge_download_cancel(final float idx)
    {
    	// The float index is cast to int; every entry with that index gets cancel flag 1, and an
    	// index with no entry changes nothing.
    	int indx = (int) idx;
    	
    	for( int i = 0; i < progress_list.size(); i++ )
    		if( progress_list.get(i)[0] == indx )
    			progress_list.get(i)[2] = 1;
    }
    
    /*
     * 判断某个包是否有安装
     */
    public static void bridge_judge_app_install(final String apkCodeName, final String apkVersionName,final int funcId)
    {
    	System.out.println("recieved id "+funcId);
    	String returnCode = judge_package_install(apkCodeName, apkVersionName);
    	// The result string goes to the script callback whose id is funcId.
    	Cocos2dxLuaJavaBridge.callLuaFunctionWithString(funcId,returnCode);
    }
    
    /*
     * 返回 "Null"(未安装), "Same"(版本相同) 或 "Old"(版本不同)
     */
    public static String judge_package_install(final String apkCodeName, final String apkVersionName)
    {
    	PackageInfo packageInfo = null; 
	    String version = "";
	    try {  
	    	packageInfo = Happybaby.s_instance.getPackageManager().getPackageInfo(apkCodeName, 0);
	    	version = packageInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {   
	        packageInfo = null;  
	        e.printStackTrace();  
	    } 
	    if(packageInfo ==null ){
	        System.out.println("没有安装");
	        return "Null";
	    }else{ 
	        System.out.println("已经安装");
	        
	        // versionName is compared as an exact string, so "Old" only means different: an
	        // installed "2.1" checked against "2.0" also gives "Old".
	        if(version.equals(apkVersionName)){
	        	return "Same";
	        }else{
	        	return "Old";
        	}	    	
	    }
    }
    
    /*
     * 通过包名跳转到指定的游戏包
     */
    public static void bridge_jump_to_other_app(final String appName)
    {
    	
    	// The launch runs off the main thread; the flag is set before it and cleared after a
    	// two-second sleep, so repeated calls inside that window do nothing.
    	Thread t = new Thread(){
        	public void run(){
        		if( intent_mark == false )
        		{
		    		intent_mark = true;
			    	PackageManager packageManager = Happybaby.s_instance.getPackageManager();
			    	Intent intent=packageManager.getLaunchIntentForPackage(appName);
			    	Happybaby.s_instance.startActivity(intent);
			    	try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		    		
			    	intent_mark = false;
        		}
        	}
        };
        t.start();
    }
    
    /*
     * 获取正在下载的APP的进度
     */
    public static String bridge_get_download_progress()
    {
    	String ret_string = "";
    	
    	// Joins "idx:progress" pairs with "|". For example, entries {2,40,0} and {5,100,0} give
    	// "2:40|5:100", and an empty list gives "".
    	for( int i = 0; i < progress_list.size(); i++ )
    	{
    		int[] content = progress_list.get(i);
    		ret_string = ret_string.concat( content[0] + ":" + content[1] );
    		if( i != progress_list.size() - 1 )
    			ret_string = ret_string.concat("|");
    	}
    	
    	System.out.println("~~~~~~~~~~~~~~");
    	System.out.println(ret_string);
    	System.out.println("#############");
    	
    	return ret_string;
    }
    

    /*
     * 在wifi状态下直接调用回调 否则提示
     */
    public static void bridge_check_network_dialog(final int func)
    {
    	// Same prompt as the download, built on the UI thread too; the Lua callback gets an empty
    	// string either when wifi is on or when the user confirms.
    	if( !"wifi".equals(NetworkManager.get_connected_state(s_instance)) )
    	{
    		s_instance.runOnUiThread(new Runnable()
    		{
    			public void run()
    			{
    		new AlertDialog.Builder(s_instance).setTitle("网络设置提示").setMessage ("当前使用的不是WIFI，下载将消耗流量，是否继续下载？")
  			   .setCancelable(false)
  			   .setPositiveButton("更新", new DialogInterface.OnClickListener(){
					    
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(func, "");
					}
  				 })
  			   .setNeutralButton("去设置", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NetworkManager.jump_to_wifi_setting(s_instance);
					}
				})
  			   .setNegativeButton("以后更新", new DialogInterface.OnClickListener(){
					    
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Neither this button nor the settings button calls func, so the script
						// gets no reply on those paths.
						dialog.dismiss();
					}
				})
				.show();  
    			}
    		});
    	}
    	else 
    		Cocos2dxLuaJavaBridge.callLuaFunctionWithString(func, "");
    }
    
    /**
     * In the shown code it is called only from handleMessage, through call_pop_download_error, so
     * the dialog is built on the main thread.
     */
    public void pop_download_error(){
    	new AlertDialog.Builder(s_instance).setTitle("下载错误").setMessage ("未能成功定位到服务器或不能存储到储存器中，请重试！\n发送错误报告帮助我们改善")
  			   .setCancelable(false)
  			   .setPositiveButton("不发送", new DialogInterface.OnClickListener(){
					    
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
  				 })
  			   .setNeutralButton("发送报告", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Uses the crash path to open CrashHandler with this process id.
						nativeCrashed(0);
					}
				})
				.show();    	
    }
    
    /**
     * Only posts POP_DOWNLOAD_ERROR to m_handler, so a download worker thread can call it.
     */
    public static void call_pop_download_error(){
    	Message msg = new Message();
    	Bundle bundle = new Bundle();
    	
    	bundle.putInt("from", POP_DOWNLOAD_ERROR);
    	msg.setData(bundle);
    	m_handler.sendMessage(msg);
    }
    
    /*
     * 从web返回的json中取出openid, 按登录类型打开活动页或修改地址页
     */
    public static void goto_activity_page(String dat){
    	// Finds the openid by text search rather than JSON parsing. Example: {"openid":"ABC"}
    	// gives index 2, the value starts at 11, the closing quote is found at 14, and the result
    	// is "ABC".
    	int index = dat.indexOf("openid\":\"");
    	int finish = dat.indexOf("\"",index+10);
    	String openid = dat.substring(index+9, finish);
    	System.out.println("openid"+" = "+openid);
    	
    	// Type 1 is reset to 0 before the second check, so at most one page opens per call.
    	if(Happybaby.m_login_type==1){
    		// jump to activity page
    		bridge_show_web_view(m_activity_url+openid,"活动");
    		// reset login type
    		Happybaby.m_login_type = 0;
    	}
    	
    	if(Happybaby.m_login_type == 2){
    		// jump to modify address
    		bridge_show_web_view(m_activity_url+openid+"&type=modify","修改地址");
    		// reset login_type
    		Happybaby.m_login_type = 0;
    	}
    }
    
    public static void goto_activity_page_by_eventList(){
    	// Reads the openid saved under "user"/"qq.openid" rather than parsing a web response as
    	// goto_activity_page does.
    	String openid =  (String)DataManager.load("user","qq.openid");
    	System.out.println("openid"+" = "+openid);
    	
		// jump to activity page
		bridge_show_web_view(m_activity_url+openid,"活动");
    }
    
    /*
     * 向主线程handler发送from=30的消息
     */
    public static void call_lua_fetch(String val)
    {
    	System.out.println("in call "+val);
    	Message msg = new Message();
    	Bundle bundle = new Bundle();
    	
    	bundle.putInt("from", 30);
    	bundle.putString("str", val);
    	
    	msg.setData(bundle);
    	m_handler.sendMessage(msg);
    }
}
