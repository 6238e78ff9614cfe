/*
 * Base for network tasks that show an optional spinner dialog while a request runs. AsyncTask
 * calls onPreExecute on the main thread to show the dialog, doInBackground to check connectivity
 * and then the subclass's executeRequest, and onPostExecute to hand the returned code to
 * handleResult. Subclasses fill the shared response field in executeRequest and read it in
 * handleResult, which must call super so the dialog is dismissed.
 */
package com.tortatix.sdk.core.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.tortatix.sdk.core.bean.CommResp;
import com.tortatix.sdk.core.net.NetworkChecker;

/**
 * 带进度条的异步task抽象类
 */
public abstract class ProgressAsyncTask extends AsyncTask {
    private ProgressDialog progressDialog;
    private String title;
    protected Context context;
    protected CommResp response; // 服务器交互的结果集

    public ProgressAsyncTask(Context context, String title) {
        this.context = context;
        this.title = title;
        // A null title means no dialog is created; every later use checks for null.
        if (this.title != null) {
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 转圈
            progressDialog.setMessage(this.title);
        }
    }

    /**
     * 执行send
     */
    public abstract Integer executeRequest();

    /**
     * 根据结果result进行不一样的处理
     */
    protected void handleResult(Integer result) {
        // 关闭等待进度条
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 执行异步请求
     */
    @Override
    protected Object doInBackground(Object[] params) {
        // 检查网络状态
        int nwStatus = NetworkChecker.get(context).getStatus();
        // Status -1 skips the request and yields code -10 with a network-unavailable message, so
        // subclasses still see a response without the server being called.
        switch (nwStatus) {
            case -1: // 网络不可用
                response = new CommResp();
                response.setCode(-10);
                response.setMsg("网络不可用");
                return response.getCode();
        }
        return executeRequest();
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((Integer) result);
    }

    @Override
    protected void onPreExecute() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        // Expects published progress values to be strings and shows only the first.
        String[] strings = (String[]) values;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(strings[0]);
        }
    }
}
