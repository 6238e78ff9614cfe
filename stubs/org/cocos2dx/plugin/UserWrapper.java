/*
 * Stand-in for cocos2d-x plugin-x's UserWrapper (host program, not rebuilt here). The engine hands
 * a plug-in's result to the game's script; here it is logged and handed to a Java listener, which
 * plays the script's part.
 */
package org.cocos2dx.plugin;

import android.util.Log;

public class UserWrapper {

    public static final int ACTION_RET_LOGIN_SUCCEED = 0;
    public static final int ACTION_RET_LOGIN_FAILED = 1;
    public static final int ACTION_RET_LOGOUT_SUCCEED = 2;

    public interface OnActionResultListener {
        void onActionResult(InterfaceUser plugin, int ret, String msg);
    }

    private static OnActionResultListener sListener;

    public static void setOnActionResultListener(OnActionResultListener listener) {
        sListener = listener;
    }

    public static void onActionResult(InterfaceUser plugin, int ret, String msg) {
        Log.d("UserWrapper", "onActionResult ret:" + ret + " msg:" + msg);
        if (sListener != null) {
            sListener.onActionResult(plugin, ret, msg);
        }
    }
}
