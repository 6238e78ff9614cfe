/*
 * Contract a channel SDK fulfils. init reports a code and an extra JSON string through
 * InitListener, and login and pay report through the task listeners. enterChannelPlatService takes
 * an int service id with any arguments, and getPlatServices lists the ids. The Activity lifecycle
 * and key hooks each take a CompleteListener.
 */
package com.tortatix.sdk.core;

import android.app.Activity;
import android.view.KeyEvent;

import com.tortatix.sdk.core.param.InitParams;
import com.tortatix.sdk.core.param.LoginParams;
import com.tortatix.sdk.core.param.OrderParams;
import com.tortatix.sdk.core.task.LoginTask;
import com.tortatix.sdk.core.task.PayTask;

import java.util.HashSet;

/**
 * 渠道SDK需要实现的接口
 */
public interface LibCoreInterface {

    public static interface InitListener {
        void onInitResult(int code, String extraJson);
    }

    public static interface CompleteListener {
        void onComplete();
    }

    void init(Activity activity, InitParams params, InitListener listener);

    void doLogin(LoginParams params, LoginTask.LoginListener listener);

    void doPay(OrderParams params, PayTask.PayListener listener);

    Object enterChannelPlatService(int service, Object... params);

    HashSet<Integer> getPlatServices();

    void onCreate(CompleteListener listener);

    void onResume(CompleteListener listener);

    void onPause(CompleteListener listener);

    void onStop(CompleteListener listener);

    void onDestroy(CompleteListener listener);

    void onStart(CompleteListener listener);

    void onRestart(CompleteListener listener);

    boolean onKeyDown(int keyCode, KeyEvent event, CompleteListener listener);

    int getAppId();

    int getChannelId();
}
