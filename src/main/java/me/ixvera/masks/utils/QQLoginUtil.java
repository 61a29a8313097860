/*
 * Small UI helpers for the login flow: a toast posted to the activity's UI thread, and dismissal
 * of a shared progress dialog.
 */
package me.ixvera.masks.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

/**
 * QQ 登录的界面小工具(仿腾讯 SDK 示例的 Util)。
 */
public class QQLoginUtil {
    // QQ 登录过程中的等待框，没有就是 null
    private static ProgressDialog mProgressDialog;

    public static void toastMessage(final Activity activity, final String message) {
        // Posting through runOnUiThread lets callbacks on worker threads show the toast.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next call finds null.
        mProgressDialog = null;
    }
}
