/*
 * Base background task that can show a loading dialog while it runs and routes the returned
 * BaseResult by its code. onPreExecute builds the dialog and shows it, and subclasses supply
 * doInBackground. onPostExecute then dismisses the dialog and calls onSuccess or onFailure,
 * showing a toast for some codes. The dialog's stop icon is the only way to close it early, and
 * doing so also cancels the task.
 */
package com.evdavan.pay.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.pay.PaySdk;
import com.evdavan.pay.bean.BaseResult;
import com.evdavan.pay.util.DensityUtil;
import com.evdavan.pay.util.ToastUtil;
import com.evdavan.pay.resource.ResourceHelper;

public abstract class ResultAsyncTask extends
        AsyncTask<Object, Integer, BaseResult<?>> {
    private Context context;
    private String message;
    private boolean showLoading = true;
    private Dialog loadingDialog;

    public ResultAsyncTask(Context context, String message) {
        this(context, message, true);
    }

    public ResultAsyncTask(Context context, String message, boolean isShowLoading) {
        this.context = context;
        this.message = message;
        this.showLoading = isShowLoading;
    }

    /**
     * 自定义成功时处理
     */
    protected void onSuccess(BaseResult<?> result) {
    }

    /**
     * 自定义失败时处理
     */
    protected void onFailure(BaseResult<?> result) {
    }

    /**
     * 显示result对象的信息
     */
    protected void showResultMessage(BaseResult<?> result) {
        if (result != null && !TextUtils.isEmpty(result.getMsg())) {
            ToastUtil.showToast(context, result.getMsg() + "");
        }
    }

    @Override
    protected void onPostExecute(BaseResult<?> result) {
        // The dialog is dismissed first, so it closes even when the result is null or the context
        // is gone; in those cases no callback runs.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (context != null && result != null) {
            // Code 0 is the only success path, and every other code ends in onFailure. Code 1 and
            // unknown codes first show the server message, and 10004 also logs the user out.
            switch (result.getCode()) {
                case 0:
                    onSuccess(result);
                    break;
                case 1:
                    showResultMessage(result);
                    onFailure(result);
                    break;
                // login token expired
                case 10004:
                    ToastUtil.showToast(context, "本次登录失效，请重新登录！");
                    PaySdk.getInstance().logout();
                    onFailure(result);
                    break;
                // network failure
                case -1:
                    ToastUtil.showToast(context, "网络连接失败，请稍后再试！");
                    onFailure(result);
                    break;
                default:
                    showResultMessage(result);
                    onFailure(result);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        // With no context no dialog can be built, so the task is cancelled before anything is
        // shown.
        if (context == null) {
            this.cancel(true);
            return;
        }
        if (showLoading) {
            if (loadingDialog == null) {
                loadingDialog = createLoadingDialog(context, message);
            }
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
    }

    private Dialog createLoadingDialog(Context context, String message) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel(true) interrupts the background work, and AsyncTask then calls
                // onCancelled instead of onPostExecute, so no result callback follows.
                loadingDialog.dismiss();
                cancel(true);
            }
        };
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(ResourceHelper.getResourceId(context, "pay_dialog_loading", "layout"), null);
        View cancelView = view.findViewById(ResourceHelper.getResourceId(context, "stop_icon", "id"));
        cancelView.setOnClickListener(listener);
        TextView messageView = (TextView) view.findViewById(ResourceHelper.getResourceId(context, "message", "id"));
        messageView.setText(message + "");
        ImageView loadingIcon = (ImageView) view.findViewById(ResourceHelper.getResourceId(context, "progress_icon", "id"));
        Animation animation = AnimationUtils.loadAnimation(context, ResourceHelper.getResourceId(context, "pay_loading_animation", "anim"));
        loadingIcon.startAnimation(animation);
        Dialog dialog = new Dialog(context, ResourceHelper.getResourceId(context, "PayLoadingDialog", "style"));
        // Because the dialog is not cancelable, the back key leaves it open; only the stop icon
        // dismisses it.
        dialog.setCancelable(false);
        dialog.setContentView(view);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER_HORIZONTAL;

        lp.height = DensityUtil.dipToPx(context, 100);

        DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.width = DensityUtil.dipToPx(context, 380);
        } else {
            // In portrait the width is the shorter screen side capped at 380dp. For example, with
            // a 720px shorter side and 380dp converting to 1140px, the width is 720px. In
            // landscape it is always 380dp.
            int mWidthPixels = Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
            lp.width = Math.min(mWidthPixels, DensityUtil.dipToPx(context, 380));
        }
        dialog.getWindow().setAttributes(lp);

        return dialog;
    }
}
