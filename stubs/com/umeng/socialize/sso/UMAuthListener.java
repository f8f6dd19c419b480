/*
 * Stand-in for the Umeng social SDK's authorisation listener.
 */
package com.umeng.socialize.sso;

import android.os.Bundle;

public interface UMAuthListener {
    void onComplete(Bundle values);

    void onCancel();
}
