/*
 * Stand-in for the Umeng social SDK's configuration: it answers the request code of the QQ
 * sign-in with its SSO handler.
 */
package com.umeng.socialize.controller;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
    final UMSsoHandler mQQSsoHandler = new UMSsoHandler("com.tencent.mobileqq");

    public UMSsoHandler getSsoHandler(int requestCode) {
        return requestCode == UMSsoHandler.REQUEST_CODE ? mQQSsoHandler : null;
    }
}
