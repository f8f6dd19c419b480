/*
 * Shows a page in a WebView and ends itself with a result code that tells the caller why: entering
 * an activity page, reopening the list with login state, or the back key. Every link goes through
 * shouldOverrideUrlLoading, so navigation either stays inside this WebView or finishes the
 * activity.
 */
package com.lansalix.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lansalix.happybaby.R;

/*
 * 内置浏览器. hasLogin: -1 无登录状态, 1 已登录, 0 未登录; 结果码交给Happybaby.onActivityResult
 */
public class WebActivity extends Activity {
	private WebView webView;
	private int hasLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_page);

		Intent it = getIntent();
		// A launch without the extra gets -1, the no-login-state case.
		hasLogin = it.getIntExtra("hasLogin", -1);
		setTitle(it.getStringExtra("title"));

		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains("action=mobile_info.html")) {
					// 进入活动页: 已登录 501, 未登录 502, 无登录状态 404
					finish_with(hasLogin == 1 ? 501 : hasLogin == 0 ? 502 : 404, null);
				} else if (hasLogin == -1 && url.contains("action=mobile_activity_list.html")) {
					// 带上登录状态重新打开活动列表
					finish_with(504, null);
				} else {
					view.loadUrl(url);
				}
				// Returning true stops the WebView from loading the URL itself; pages load only
				// through loadUrl calls made here.
				return true;
			}
		});
		webView.loadUrl(it.getStringExtra("url"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent data = new Intent();
			// The back key always finishes with 503 instead of going back in page history, and
			// hands the current page title to the caller.
			data.putExtra("title", webView.getTitle());
			finish_with(503, data);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void finish_with(int resultCode, Intent data) {
		setResult(resultCode, data);
		finish();
	}
}
