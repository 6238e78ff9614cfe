/*
 * Base for channel SDKs: init keeps the host Activity and hands the init parameters and the
 * channel id and name to the LibCore singleton. The uid and token getters read the account that
 * LibCore holds.
 */
package com.tortatix.sdk.core;

import android.app.Activity;

import com.tortatix.sdk.core.param.InitParams;

/**
 * 渠道SDK基类：保存宿主Activity，并把初始化参数与渠道信息交给LibCore
 */
public abstract class LibBaseSDK {

    protected boolean hasInit = false;
    private Activity activity;

    public void init(Activity activity, InitParams params, int channelId, String channelName) {
        this.activity = activity;
        LibCore.getInstance().init(activity, params, channelId, channelName);
        // Set only after LibCore.init returns, so it stays false if that call throws.
        hasInit = true;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * 渠道账号uid，登录成功前为null
     */
    public String getUserId() {
        return LibCore.getInstance().getAccount().getUserId();
    }

    /**
     * 渠道账号token，登录成功前为null
     */
    public String getToken() {
        return LibCore.getInstance().getAccount().getToken();
    }
}
