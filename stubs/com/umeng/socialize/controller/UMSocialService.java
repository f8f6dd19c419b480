/*
 * Stand-in for the Umeng social SDK's service (sharing and QQ sign-in), which no registry serves.
 * A share is logged under the tag "UMSocialService" with its platform and values; the QQ sign-in
 * asks the QQ app for a result through UMSsoHandler.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.util.Log;

import com.umeng.socialize.sso.UMAuthListener;

public class UMSocialService {
    public static final String TAG = "UMSocialService";
    private final SocializeConfig mConfig = new SocializeConfig();

    public SocializeConfig getConfig() {
        return mConfig;
    }

    /**
     * Nothing is sent to any platform, unlike the Umeng service. The share is only logged.
     */
    public void share(Activity activity, String platform, String title, String content, String targetUrl, String imageUrl) {
        Log.i(TAG, "share to " + platform + ": title=" + title + " content=" + content
                + " url=" + targetUrl + " image=" + imageUrl);
    }

    /* QQ single sign-on: the result comes back through the activity's onActivityResult */
    public void doOauthVerify(Activity activity, UMAuthListener listener) {
        mConfig.mQQSsoHandler.authorize(activity, listener);
    }
}
