/*
 * Runs the update check: do_version_check reads the installed versionName and, when a network is
 * available, hands the online lookup to a Lua global function. bridge_check_online_version_success
 * then compares the online version with the local one and posts a Bundle message to the stored
 * Handler. show_dialog, check_if_wifi and start_download lead from the update prompt to an
 * UpdateHandler download. Every field the static methods read is static, so the constructor must
 * run first to set context and handler.
 */
package com.ci123.happybaby;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lansalix.NetworkManager;
import com.lansalix.web.WifiManager;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class CheckVersion {
	
	// member vars
	private PackageManager packageManager;
    private String packageName;
    private static Context context;
	private static String local_version;
	private static String web_version;
	private static String url;
	private static String netState;
	/**
	 * True from do_version_check until show_dialog, the fail callback or a same-version result
	 * with type 1 clears it; callers read it through bridge_check_show_loading.
	 */
	private static boolean show_loading = false;
	/**
	 * Only type 1 shows the no-network alert and the already-latest message.
	 */
	private static int type;
	private static Handler handler;
  
	// constructor
	public CheckVersion(PackageManager pManager, String pName, Context ct, Handler hand) {
		this.packageManager = pManager;
		this.packageName = pName;
		CheckVersion.context = ct;
		CheckVersion.handler = hand;
	}

	public void do_version_check(int typ) {

		type = typ;
		show_loading = true;
		this.packageManager.getInstalledPackages(0);
	       
		// Stays 0 if the package lookup fails, so any online version whose first part compares
		// above 0 counts as newer.
		local_version = "0";
	       
		// get local version
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			local_version = packageInfo.versionName;
			System.out.println("local version " + local_version);
	    } catch (PackageManager.NameNotFoundException e) {
	          System.out.println("packageName " + packageName);
	          e.printStackTrace();
	    }
		
		System.out.println(context);
		netState = NetworkManager.get_connected_state(context);
		System.out.println("netState " + netState);
		
		// Any other state, including mobile data, goes on to the online check; nothing here waits
		// for its result.
		if(netState == "noconnect" || netState == "unknown"){
			
			if(type == 1)
				WifiManager.noNetworkAlter(context);
		}
		else
			Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("Raw_check_online_version", "1");
	}

	public static void show_dialog(){
		
		show_loading = false;
		
		AlertDialog.Builder downloaddialog = new AlertDialog.Builder(context)
			.setTitle("提示")
			.setMessage("有更新版本 " + web_version + " 可用，是否更新？")
			.setCancelable(false)
			.setPositiveButton("现在更新", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int i) {
					check_if_wifi(context);
				}
			})
			.setNegativeButton("以后更新", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int i) {
	
					dialog.dismiss();
				}
			});
		downloaddialog.show();
	}
  
	public static void show_same_dialog(){
	
		AlertDialog.Builder downloaddialog = new AlertDialog.Builder(context)
			.setTitle("提示")
			.setMessage("此版本已是最新版本,无需更新。")
			.setCancelable(false)
			.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int i) {

				    dialog.dismiss();
				}
			});
		downloaddialog.show();
	}

	// callback
	public static void bridge_check_online_version_success(String w_version){
		
		// get version string from url
		String ver = w_version.substring(w_version.indexOf("happybaby_v"), w_version.length()-4);
		// ver is the text from the searched prefix up to the last four characters. A URL ending in
		// that prefix plus 1.2.3.apk gives the prefix plus 1.2.3, and substring(11) below strips
		// the 11-character prefix to leave 1.2.3. A URL without the prefix makes indexOf return -1
		// and substring throw.
		System.out.println("ver : " + ver);
		
		// compare versions, and sort out following logic
		// if the online version is newer, pass the url to the handler
		// else, if type == 1, notify the handler that this is the latest version, otherwise do nothing
		
		web_version =  ver.substring(11);
		url = w_version;
		
		// Newer online versions go to the handler with the full URL under url; the message keeps
		// the default what, so receivers tell messages apart by the from key.
		if(compare_version(web_version, local_version) > 0){
			
			Message msg = new Message();
      
			Bundle b = new Bundle();
			b.putInt("from", Happybaby.CHECK_ONLINE_VERSION);
			b.putString("url", w_version);
	
			msg.setData(b);
			handler.sendMessage(msg);
		}
		else {
			
			if(type == 1){
				
				show_loading = false;
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putInt("from", Happybaby.CHECK_VERSION_SHOW_SAME);
				msg.setData(b);
				handler.sendMessage(msg);
			}
		}
	}
	
	// Compares dot-separated versions part by part, numeric parts by value: 1.10 is newer than 1.9
	public static int compare_version(String a, String b){
		// Splits on literal dots; digit strings of equal length compare correctly with compareTo,
		// and other parts compare lexically.
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for(int i = 0; i < pa.length && i < pb.length; i++){
			int c = pa[i].compareTo(pb[i]);
			if(pa[i].matches("\\d+") && pb[i].matches("\\d+") && pa[i].length() != pb[i].length())
				c = pa[i].length() - pb[i].length();
			if(c != 0)
				return c;
		}
		// When all shared parts are equal the longer version wins, so 1.2.1 beats 1.2 by 3 - 2 =
		// 1.
		return pa.length - pb.length;
	}
	
	public static void bridge_check_online_version_fail(){
		show_loading = false;
	}
  
	public static boolean bridge_check_show_loading(){
		
		return show_loading;
	}
	
	public static void check_if_wifi(Context ct) {

		System.out.println("enter check if wifi");
		String netState = NetworkManager.get_connected_state(ct);
		
		// No connection opens the network settings dialog, a non-Wi-Fi connection asks before
		// downloading, and Wi-Fi downloads straight away.
		if(netState == "noconnect" || netState == "unknown") {
			
			NetworkManager.show_setting_dialog(ct);
	    }
		else if (netState != "wifi"){
	    	
			new AlertDialog.Builder(ct) 
			.setTitle("网络设置提示") 
			.setMessage("当前使用的不是WIFI，下载将消耗流量，是否继续下载？") 
			.setCancelable(false)
			.setPositiveButton("更新", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					start_download();
				}
			})
			.setNeutralButton("去设置", new DialogInterface.OnClickListener() {
			     @Override
			     public void onClick(DialogInterface dialog, int which) {
			    	 		
			    	 NetworkManager.jump_to_wifi_setting(context);
			     }
			 })
			.setNegativeButton("以后更新", new DialogInterface.OnClickListener() {
				@Override

				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
				}
			})
			.show();
		}
		else{
			
			start_download();
		}
	}
	
	public static void start_download() {

		// Uses web_version and url from the latest success callback, so it must not run before
		// one.
		String AppName = "happybaby_v" + web_version + ".apk";
		
		UpdateHandler updateH = new UpdateHandler(context);

		updateH.setName(url, AppName);
		updateH.showDownloadDialog();
	}
}
