/*
 * Builds a loading dialog from named resources: the stop area gets the caller's listener, the
 * message is set and the icon's animation starts. It returns the dialog unshown. Because the
 * dialog is not cancelable, the back key does not close it; the caller must dismiss it, for
 * instance from onStop.
 */
package com.evdavan.sdk.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.evdavan.sdk.util2.ResourceUtils;

public final class LoadingDialog {

    /**
     * An unshown, not cancelable dialog with a turning icon and msg; its stop area calls onStop.
     */
    public static Dialog createLoadingDialog(Context context, String msg, View.OnClickListener onStop) {
        View view = LayoutInflater.from(context).inflate(
                ResourceUtils.getResourceId(context, "lib_dialog_loading", "layout"), null);
        view.findViewById(ResourceUtils.getResourceId(context, "lib_stop_layout", "id")).setOnClickListener(onStop);
        TextView message = (TextView) view.findViewById(ResourceUtils.getResourceId(context, "lib_message", "id"));
        message.setText(msg);
        // Started on the view before the dialog exists, so the icon is already turning when the
        // dialog is shown.
        view.findViewById(ResourceUtils.getResourceId(context, "lib_progress_icon", "id")).startAnimation(
                AnimationUtils.loadAnimation(context, ResourceUtils.getResourceId(context, "lib_loading_animation", "anim")));
        Dialog dialog = new Dialog(context, ResourceUtils.getResourceId(context, "LibLoadingDialog", "style"));
        dialog.setCancelable(false);
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * Short name for createLoadingDialog.
     */
    public static Dialog create(Context context, String msg, View.OnClickListener onStop) {
        return createLoadingDialog(context, msg, onStop);
    }
}
