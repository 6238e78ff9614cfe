/*
 * Hosts the Cocos2d-x game as an Android activity, loading the native cocos2djs library when the
 * class is first loaded. On creation it starts Baidu statistics, hands the activity and GL view to
 * PluginWrapper so plugins can reach them, and starts the Evdavan SDK with a listener that only
 * logs the init result. Resume and pause are forwarded to Baidu statistics so it can time
 * sessions, and on stop the activity records whether the app's process has left the foreground.
 */
package com.synoren.WuXia.evdavan;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.tortatix.common_laohusdk.EvdavanInitParams;
import com.tortatix.common_laohusdk.EvdavanSDK;
import com.tortatix.sdk.core.LibCoreInterface;

import java.util.Iterator;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.plugin.PluginWrapper;

public class WuXia extends Cocos2dxActivity {

    private static final String LOG_TAG = "WuXia";
    private boolean isAppForeground = true;

    static {
        // Runs once when the class loads, so the native game library is present before any
        // activity code runs.
        System.loadLibrary("cocos2djs");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //百度统计
        StatService.setAppKey("YOUR_BAIDU_APP_KEY");
        StatService.setOn(this, 1);
        StatService.setAppChannel(this, "16", true);

        // Gives PluginWrapper this activity and the current GL surface view, which plugins such as
        // UserEvdavan later use to post work to the main thread.
        PluginWrapper.init(this);
        PluginWrapper.setGLSurfaceView(Cocos2dxGLSurfaceView.getInstance());

        int evdavanId = 0;
        String evdavanKey = "YOUR_EVDAVAN_KEY";
        int appId = 0;
        String appKey = "YOUR_APP_KEY";

        EvdavanInitParams initparams = EvdavanSDK.getInitParams(appId, appKey, evdavanId, evdavanKey, 1);
        Log.d(LOG_TAG, "init params: evdavanId:" + evdavanId + "; appId:" + appId);
        // Initialisation reports back asynchronously; code 0 is logged as success and every other
        // code as a forced close, with no further action in either case.
        EvdavanSDK.getInstance().init(this, initparams, new LibCoreInterface.InitListener() {

            @Override
            public void onInitResult(int code, String extraJson) {
                Log.e(LOG_TAG, "code:" + code + ";extraJson:" + extraJson);
                switch (code) {
                    case 0:

                        Log.d(LOG_TAG, "onInitResult: " + "CODE_SUCC");
                        break;
                    default:
                        Log.d(LOG_TAG, "onInitResult: " + "FLAG_FORCE_CLOSE");
                        //init 失败
                        break;
                }
            }
        });
    }



    @Override
    protected void onStop() {
        super.onStop();
        // Stopping this activity does not by itself mean the app left the foreground, so the
        // process list is checked before the flag is cleared.
        if (!isAppOnForeground()) {
            isAppForeground = false;
        }
    }

    /**
     * Scans the running processes for one whose name equals this package and whose importance is
     * IMPORTANCE_FOREGROUND; a null process list or no match gives false.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
}
