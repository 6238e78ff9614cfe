/*
 * Runs a background request as an AsyncTask, optionally covered by a loading dialog, and turns the
 * returned BaseResult into UI feedback on the main thread. Code 0 goes to onSuccess. Code -1 shows
 * a network-failure toast, 10004 shows a session-expired toast and then switches account, and 1 or
 * any other code shows the server message. Every non-zero code then calls onResultHandled, while a
 * null result only shows the generic error.
 */
package com.evdavan.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.evdavan.pay.util.PayToastUtil;
import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.util.LoadingDialog;
import com.evdavan.sdk.util.ToastUtil;

/**
 * Raw AsyncTask: doInBackground must return a BaseResult or null, because onPostExecute casts it.
 */
public abstract class BaseResultTask extends AsyncTask {

	private Context context;
	private String message;
	private Dialog loadingDialog;
	private boolean showDialog;

	/**
	 * @param context 上下文对象
	 * @param message 显示的对话框消息
	 */
	public BaseResultTask(Context context, String message) {
		this(context, message, true);
	}

	/**
	 * @param context 上下文对象
	 * @param message 显示的对话框消息
	 * @param showDialog 是否显示对话框，默认为true
	 */
	public BaseResultTask(Context context, String message, boolean showDialog) {
		this.context = context;
		this.message = message;
		this.showDialog = showDialog;
	}

	/**
	 * 默认的未知错误提示
	 */
	protected void showUnknownError() {
		ToastUtil.showToast(context, "未知错误，请检查网络，或重新启动游戏！");
	}



	/**
	 * 默认不需要对返回结果作处理
	 */
	protected void onSuccess(BaseResult<?> baseResult) {
	}


	/**
	 * 非成功的 baseResult 处理完之后调用，
	 * 可根据需求重写
	 */
	protected void onResultHandled(BaseResult<?> baseResult) {
	}

	protected void handleResult(BaseResult<?> baseResult) {
		// Dismissed first, so the dialog closes even when the method returns early for a null
		// context.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if(context == null) {
			return;
		}
		if (baseResult == null) {
			showUnknownError();
		} else {
			switch (baseResult.getCode()) {
				case -1:
					ToastUtil.showToast(context, "网络连接失败，请稍后再试！");
					onResultHandled(baseResult);
					break;
				case 0:
					onSuccess(baseResult);
					break;
				case 1:
					showMessage(baseResult);
					onResultHandled(baseResult);
					break;
				// onResultHandled runs before switchAccount, so subclasses react while the old
				// session is still current.
				case 10004:
					ToastUtil.showToast(context, "本次登录失效，请重新登录！");
					onResultHandled(baseResult);
					AccountManager.getInstance().switchAccount(context);
					break;
				default:
					showMessage(baseResult);
					onResultHandled(baseResult);
					break;
			}
		}
	}

	protected void showMessage(BaseResult<?> baseResult) {
		if (baseResult != null && !TextUtils.isEmpty(baseResult.getMsg())) {
			PayToastUtil.showToast(context, "" + baseResult.getMsg());
		}
	}

	/**
	 * 将请求结果交给 handleResult(BaseResult) 处理
	 */
	@Override
	protected void onPostExecute(Object requestResult) {
		handleResult((BaseResult<?>) requestResult);
	}

	@Override
	protected void onPreExecute() {

		if (context == null) {
			cancel(true);
		}

		if (showDialog) {
			if (loadingDialog == null) {
				// Built once per task. Tapping it dismisses the dialog and cancels the task;
				// AsyncTask then skips onPostExecute, so handleResult is not called.
				loadingDialog = LoadingDialog.createLoadingDialog(context, message, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadingDialog.dismiss();
						cancel(true);
					}
				});
			}
			if (!loadingDialog.isShowing()) {
				loadingDialog.show();
			}
		}

	}


}
