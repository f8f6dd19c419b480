/*
 * Stand-in for the Umeng social SDK's single sign-on handler: it asks the platform's app for an
 * authorisation result and hands the returned extras to the waiting listener.
 */
package com.umeng.socialize.sso;

import android.app.Activity;
import android.content.Intent;

public class UMSsoHandler {
    public static final int REQUEST_CODE = 5650;
    private final String mAppPackage;
    private UMAuthListener mListener;

    public UMSsoHandler(String appPackage) {
        mAppPackage = appPackage;
    }

    public void authorize(Activity activity, UMAuthListener listener) {
        mListener = listener;
        activity.startActivityForResult(new Intent(Intent.ACTION_MAIN).setPackage(mAppPackage), REQUEST_CODE);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        UMAuthListener listener = mListener;
        mListener = null;
        if (listener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            listener.onComplete(data == null ? null : data.getExtras());
        } else {
            listener.onCancel();
        }
    }
}
