/*
 * Shows and closes the waiting dialog. The dismiss listener passed in is how the caller learns
 * that the dialog was closed, whether by the user or by code.
 */
package com.midevio.master.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 加载框工具
 */
public class DialogUtil {
    /**
     * 显示一个可取消的加载框
     */
    public static ProgressDialog showProgress(Context context, String message, DialogInterface.OnDismissListener listener) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // Because it is cancelable, Back also dismisses it and so fires the listener.
        dialog.setCancelable(true);
        dialog.setOnDismissListener(listener);
        dialog.show();
        return dialog;
    }

    /**
     * 关闭加载框
     */
    public static void dismiss(ProgressDialog dialog) {
        // A null or hidden dialog is ignored, so a second call does nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
