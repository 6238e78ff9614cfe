/*
 * Provides a centered, title-less confirmation dialog with an icon, a message and two buttons,
 * whose layout, views, drawables and strings are looked up by name at run time. Builder collects
 * the message, icon, button texts, listeners and an optional theme. create copies these into a new
 * AlertDialog and then calls initView, which reads them once to fill the inflated view. Each
 * button runs its listener, if any, and then dismisses the dialog, while show sizes the window to
 * 80 percent of the display width. A static isShowing flag, shared by every instance, is set only
 * through setIsShowingOrNot and cleared on key presses.
 */
package com.evdavan.sdk.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class AlertDialog extends Dialog {
    private Context mContext;

    private CharSequence mMessage;

    private CharSequence mPositiveButtonText;

    private View.OnClickListener mPositiveButtonListener;

    private CharSequence mNegativeButtonText;

    private View.OnClickListener mNegativeButtonListener;

    private int mResId;

    private AlertDialog(final Context context) {
        super(context);
        // requestWindowFeature must run before setContentView, which initView calls later, so the
        // title bar is dropped here in the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.mContext = context;
    }

    private AlertDialog(final Context context, final int theme) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.mContext = context;
    }

    // 根据资源名获取资源id
    private int getResId(final String name, final String defType) {
        // getIdentifier returns 0 when no resource with that name and type exists in the app's
        // package.
        return this.mContext.getResources().getIdentifier(name, defType, this.mContext.getPackageName());
    }

    // 初始化界面
    public void initView() {
        View view = LayoutInflater.from(this.mContext).inflate(getResId("lib_alert_dialog", "layout"), null);
        TextView messageTv = (TextView)view.findViewById(getResId("tv_msg", "id"));
        Button positiveButton = (Button)view.findViewById(getResId("positiveButton", "id"));
        Button negativeButton = (Button)view.findViewById(getResId("negativeButton", "id"));

        Resources res = this.mContext.getResources();
        // Each part is optional in the layout, and a view the layout lacks is skipped instead of
        // filled.
        if (messageTv != null) {
            Drawable iconDrawable;
            // An icon id of 0, the Builder default, selects the packaged lib_alert_dialog_icon.
            // Any positive id set through setIcon is used instead.
            if (this.mResId > 0) {
                iconDrawable = res.getDrawable(this.mResId);
            } else {
                iconDrawable = res.getDrawable(getResId("lib_alert_dialog_icon", "drawable"));
            }
            messageTv.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);

            // A null message or button text falls back to a named string resource. The same holds
            // for both buttons below.
            if (this.mMessage != null) {
                messageTv.setText(this.mMessage);
            } else {
                messageTv.setText(res.getString(getResId("lib_alert_dialog_msg", "string")));
            }
        }

        if (positiveButton != null) {
            if (this.mPositiveButtonText != null) {
                positiveButton.setText(this.mPositiveButtonText);
            } else {
                positiveButton.setText(res.getString(getResId("lib_alert_dialog_positive_text", "string")));
            }
            positiveButton.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // The listener runs before dismiss, so it sees the dialog still open. With no
                    // listener the button only closes the dialog.
                    if (AlertDialog.this.mPositiveButtonListener != null) {
                        AlertDialog.this.mPositiveButtonListener.onClick(v);
                    }
                    AlertDialog.this.dismiss();
                }
            });
        }

        if (negativeButton != null) {
            if (this.mNegativeButtonText != null) {
                negativeButton.setText(this.mNegativeButtonText);
            } else {
                negativeButton.setText(res.getString(getResId("lib_alert_dialog_negative_text", "string")));
            }
            negativeButton.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    if (AlertDialog.this.mNegativeButtonListener != null) {
                        AlertDialog.this.mNegativeButtonListener.onClick(v);
                    }
                    AlertDialog.this.dismiss();
                }
            });
        }

        setContentView(view);
    }

    public void setIcon(final int resId) {
        this.mResId = resId;
    }

    public void setMessage(final CharSequence message) {
        this.mMessage = message;
    }

    public void setPositiveButton(final CharSequence text, final View.OnClickListener listener) {
        this.mPositiveButtonText = text;
        this.mPositiveButtonListener = listener;
    }

    public void setNegativeButton(final CharSequence text, final View.OnClickListener listener) {
        this.mNegativeButtonText = text;
        this.mNegativeButtonListener = listener;
    }

    @Override
    public void show() {
        Window window = this.getWindow();
        WindowManager.LayoutParams wp = window.getAttributes();
        wp.gravity = Gravity.CENTER;
        WindowManager wm = (WindowManager)this.mContext.getSystemService(Context.WINDOW_SERVICE);
        // Width is 80 percent of the display width, truncated to int; for example, a 1080 px
        // display gives 864 px. The height follows the content.
        wp.width = (int)(wm.getDefaultDisplay().getWidth() * 0.8);
        wp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wp);
        super.show();
    }

    public static class Builder {
        private Context mContext;

        private CharSequence mMessage;

        private CharSequence mPositiveText;

        /**
         * 0 means no custom icon, and initView then uses the default drawable.
         */
        private int mResId;

        private CharSequence mNegativeText;

        private View.OnClickListener mPositiveListener;

        private View.OnClickListener mNegativeListener;

        // The dialog last created, which dismiss() closes.
        private AlertDialog mDialog;

        // 对话框样式，大于0时才使用
        private int mResStyleId;

        public Builder(final Context context) {
            this.mContext = context;
        }

        public Builder(final Context context, final int style) {
            this.mContext = context;
            this.mResStyleId = style;
        }

        /**
         * Only a style id above 0 selects the themed constructor. The default 0 uses the
         * single-argument one.
         */
        public AlertDialog create() {
            AlertDialog dialog = null;
            if (this.mResStyleId > 0) {
                dialog = new AlertDialog(this.mContext, this.mResStyleId);
            } else {
                dialog = new AlertDialog(this.mContext);
            }
            dialog.setIcon(this.mResId);
            dialog.setMessage(this.mMessage);
            // Taps outside do not close the dialog, so it is closed by the buttons, the back key
            // or dismiss.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setNegativeButton(this.mNegativeText, this.mNegativeListener);
            dialog.setPositiveButton(this.mPositiveText, this.mPositiveListener);
            dialog.initView();
            // Each create overwrites this, so Builder.dismiss reaches only the most recent dialog;
            // earlier ones stay open.
            this.mDialog = dialog;
            return dialog;
        }

        public void dismiss() {
            if (this.mDialog != null) {
                this.mDialog.dismiss();
            }
        }

        public Builder setAlertMessage(final CharSequence message) {
            this.mMessage = message;
            return this;
        }

        public Builder setIcon(final int resId) {
            this.mResId = resId;
            return this;
        }

        /**
         * Unlike setAlertMessage and setIcon, the two button setters return void, so they cannot
         * be chained.
         */
        public void setNegativeButton(final CharSequence text, final View.OnClickListener listener) {
            this.mNegativeText = text;
            this.mNegativeListener = listener;
        }

        public void setPositiveButton(final CharSequence text, final View.OnClickListener listener) {
            this.mPositiveText = text;
            this.mPositiveListener = listener;
        }

        /**
         * Builds a fresh dialog on every call, so calling show twice opens two dialogs.
         */
        public AlertDialog show() {
            AlertDialog dialog = this.create();
            dialog.show();
            return dialog;
        }
    }

    /**
     * Static, so one value is shared by all AlertDialog instances.
     */
    private static boolean isShowing = false;

    public boolean isShowingOrNot() {
        return isShowing;
    }

    public void setIsShowingOrNot(final boolean showOrNot) {
       isShowing = showOrNot;
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key that reaches the dialog clears the shared flag before the normal key handling
		// runs.
		if (isShowing == true) {
			isShowing = false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
