/*
 * Forwards the no-network prompt to NetworkManager's settings dialog.
 */
package com.lansalix.web;

import android.content.Context;

import com.lansalix.NetworkManager;

public class WifiManager {

	/* 没有网络时的提示, 即网络设置对话框 */
	public static void noNetworkAlter(Context context) {
		NetworkManager.show_setting_dialog(context);
	}
}
