/*
 * Turns a login request into a JSON string of openid, access_token and expires_in, which it hands
 * to Happybaby.goto_activity_page. The values come either straight from the caller or from an
 * OAuth round through the shared SocialShare controller.
 */
package com.lansalix;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.ci123.happybaby.Happybaby;
import com.umeng.socialize.sso.UMAuthListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TencentConnect {
	private Activity mActivity;

	public TencentConnect(Activity activity) {
		mActivity = activity;
	}

	/*
	 * 有openid时直接使用保存的登录, 否则通过友盟SSO向QQ请求授权; 登录结果以json交给Happybaby.goto_activity_page
	 */
	public void doLogin(String openid, String access_token, String expires_in, int type) {
		// A non-empty openid alone is enough to skip authorization; the token and expiry are
		// passed on as given, even when empty.
		if (!TextUtils.isEmpty(openid)) {
			login(openid, access_token, expires_in);
			return;
		}
		SocialShare.mController.doOauthVerify(mActivity, new UMAuthListener() {
			@Override
			public void onComplete(Bundle values) {
				// A reply without an openid is treated as a failure and never reaches login, so
				// the page is only opened with an openid set.
				if (values == null || TextUtils.isEmpty(values.getString("openid"))) {
					Toast.makeText(mActivity, "QQ授权失败", Toast.LENGTH_SHORT).show();
					return;
				}
				login(values.getString("openid"), values.getString("access_token"), values.getString("expires_in"));
			}

			@Override
			public void onCancel() {
				Toast.makeText(mActivity, "QQ授权已取消", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Both paths end here, so the JSON always has the same three keys.
	 */
	private void login(String openid, String access_token, String expires_in) {
		Map<String, String> login = new HashMap<String, String>();
		login.put("openid", openid);
		login.put("access_token", access_token);
		login.put("expires_in", expires_in);
		Happybaby.goto_activity_page(new JSONObject(login).toString());
	}
}
