/*
 * Stand-in for the cocos2d-x Lua bridge. There is no Lua game here, so each call is logged
 * under the tag "Cocos2dxLuaJavaBridge" with its arguments: that is what reached the game.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    public static final String TAG = "Cocos2dxLuaJavaBridge";

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i(TAG, luaFunctionId + "(" + value + ")");
        // This always returns 0, unlike cocos2d-x, which returns the called Lua function's result.
        return 0;
    }

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        Log.i(TAG, luaFunctionName + "(" + value + ")");
        return 0;
    }
}
