/*
 * Wraps one shared social service controller with a method per share target. Each method passes
 * the same title, text, click link and image link through and differs only in the platform key.
 */
package com.lansalix;

import android.app.Activity;

import com.umeng.socialize.controller.UMSocialService;

/*
 * 通过友盟社会化服务分享到微信好友, 微信朋友圈, QQ 和 QQ空间
 */
public class SocialShare {
	/**
	 * Public and static so TencentConnect can reuse this controller for its OAuth request.
	 */
	public static UMSocialService mController = new UMSocialService();

	public static void to_wx_friend(Activity activity, String title, String content, String click_url, String image_url) {
		mController.share(activity, "weixin", title, content, click_url, image_url);
	}

	public static void to_wx_circle(Activity activity, String title, String content, String click_url, String image_url) {
		mController.share(activity, "weixin_circle", title, content, click_url, image_url);
	}

	public static void to_qq(Activity activity, String title, String content, String click_url, String image_url) {
		mController.share(activity, "qq", title, content, click_url, image_url);
	}

	public static void to_qzone(Activity activity, String title, String content, String click_url, String image_url) {
		mController.share(activity, "qzone", title, content, click_url, image_url);
	}
}
