/*
 * Process-wide singleton that keeps what LibBaseSDK.init passes in, along with the one UserAccount
 * shared by all callers. RequestSender reads the init parameters, channel fields and account from
 * here, and AccountStore reads the context. init must therefore run before those; until then the
 * getters return null or 0. doLogin and doPay start a new task object on every call.
 */
package com.tortatix.sdk.core;

import android.content.Context;

import com.tortatix.sdk.core.bean.UserAccount;
import com.tortatix.sdk.core.param.InitParams;
import com.tortatix.sdk.core.param.LoginParams;
import com.tortatix.sdk.core.param.OrderParams;
import com.tortatix.sdk.core.task.LoginTask;
import com.tortatix.sdk.core.task.PayTask;

/**
 * 渠道核心：保存初始化信息和渠道账号，启动登录与下单任务
 */
public final class LibCore {

    private static final LibCore INSTANCE = new LibCore();

    private Context context;
    private InitParams initParams;
    private int channelId;
    private String channelName;
    /**
     * Final and never replaced; it is changed in place through its setters, so every reader sees
     * the same object.
     */
    private final UserAccount account = new UserAccount();

    private LibCore() {
    }

    public static LibCore getInstance() {
        return INSTANCE;
    }

    void init(Context context, InitParams params, int channelId, String channelName) {
        // Keeps the application context rather than the Activity passed in, so the Activity is not
        // held beyond its life.
        this.context = context.getApplicationContext();
        this.initParams = params;
        this.channelId = channelId;
        this.channelName = channelName;
    }

    public void doLogin(Context context, LoginParams params, LoginTask.LoginListener listener) {
        new LoginTask(context, params, listener).execute();
    }

    public void doPay(Context context, OrderParams params, PayTask.PayListener listener) {
        new PayTask(context, params, listener).execute();
    }

    public UserAccount getAccount() {
        return account;
    }

    public Context getContext() {
        return context;
    }

    public InitParams getInitParams() {
        return initParams;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }
}
