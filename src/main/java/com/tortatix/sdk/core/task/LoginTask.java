/*
 * Sends a login request in the background, built from the channel uid, token and extra params, and
 * parses the reply as a LoginResp. ProgressAsyncTask runs executeRequest off the main thread and
 * passes its code to handleResult, which on code 0 stores the returned uid and token in the
 * LibCore account and persists the user id. The listener then gets the response's code and message
 * for every result, including the network-unavailable code -10 set by the base class.
 */
package com.tortatix.sdk.core.task;

import android.content.Context;

import com.tortatix.sdk.core.LibCore;
import com.tortatix.sdk.core.store.AccountStore;
import com.tortatix.sdk.core.bean.LoginReq;
import com.tortatix.sdk.core.bean.LoginResp;
import com.tortatix.sdk.core.net.RequestSender;
import com.tortatix.sdk.core.net.ResponseParser;
import com.tortatix.sdk.core.param.LoginParams;

/**
 * 登录网络请求任务
 */
public final class LoginTask extends ProgressAsyncTask {

    public static interface LoginListener {
        void onLoginResult(int code, String msg);
    }

    private LoginParams loginParams;
    private LoginListener listener;

    public LoginTask(Context context, LoginParams params, LoginListener listener) {
        super(context, "验证中，请稍候...");
        this.loginParams = params;
        this.listener = listener;
    }

    @Override
    public Integer executeRequest() {
        // The parsed response is kept in the shared field so handleResult can read the uid and
        // token from it on the main thread.
        response = ResponseParser.parse(new RequestSender(context).send(genLoginReq()), LoginResp.class);
        return response.getCode();
    }

    /**
     * 生成登录请求bean对象
     */
    private LoginReq genLoginReq() {
        LoginReq loginReq = new LoginReq();
        loginReq.setPlatUid(loginParams.getChannelUid());
        loginReq.setPlatToken(loginParams.getChannelToken());
        loginReq.setExtraMap(loginParams.getExtraParams());
        return loginReq;
    }

    @Override
    protected void handleResult(Integer result) {
        super.handleResult(result);
        switch (result) {
            case 0: // 成功
                // The cast is reached only on code 0, where executeRequest stored a LoginResp; on
                // -10 the field holds a plain CommResp.
                LoginResp loginResp = (LoginResp) response;
                LibCore.getInstance().getAccount().setUserId(loginResp.getUid());
                LibCore.getInstance().getAccount().setToken(loginResp.getToken());
                // 保存账号信息
                AccountStore.save(LibCore.getInstance().getAccount().getUserId());
                break;
        }
        // 通知宿主app
        listener.onLoginResult(response.getCode(), response.getMsg());
    }
}
