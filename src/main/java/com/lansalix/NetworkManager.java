/*
 * Reports the active connection as one of four fixed strings and offers a dialog that leads to the
 * system Wi-Fi settings. get_connected_state and show_setting_dialog stand alone, and the dialog's
 * positive button calls jump_to_wifi_setting with the same Context the dialog was built from.
 */
package com.lansalix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class NetworkManager {

	/*
	 * 返回 "wifi", "mobile", "noconnect" 或 "unknown"; CheckVersion 用 == 比较, 所以只返回字面量
	 */
	public static String get_connected_state(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		// A missing active network and one present but not connected both count as no connection,
		// so callers get one value for either case.
		if (info == null || !info.isConnected())
			return "noconnect";
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return "wifi";
		if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			return "mobile";
		// Any other connected type, such as ethernet, falls through to here.
		return "unknown";
	}

	public static void show_setting_dialog(final Context context) {
		new AlertDialog.Builder(context).setTitle("网络设置提示").setMessage("当前没有可用的网络，是否进行设置？")
			.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					jump_to_wifi_setting(context);
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
	}

	public static void jump_to_wifi_setting(Context context) {
		context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}
}
