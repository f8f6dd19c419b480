/*
 * Stand-in for the cocos2d-x engine's activity, which is not served by any registry.
 * It shows the game's view with the logo picture over it; no engine or Lua runs here.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lansalix.happybaby.R;

public abstract class Cocos2dxActivity extends Activity {
    private static Context sContext;
    private FrameLayout mFrameLayout;
    private ImageView mLogo;
    private Cocos2dxGLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;

        mFrameLayout = new FrameLayout(this);
        mGLSurfaceView = onCreateView();
        mFrameLayout.addView(mGLSurfaceView);
        mLogo = new ImageView(this);
        mLogo.setImageResource(R.drawable.logo);
        mFrameLayout.addView(mLogo);
        setContentView(mFrameLayout);
    }

    public abstract Cocos2dxGLSurfaceView onCreateView();

    public void hideLogoPicture() {
        mFrameLayout.removeView(mLogo);
    }

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLSurfaceView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGLSurfaceView.onPause();
    }
}
