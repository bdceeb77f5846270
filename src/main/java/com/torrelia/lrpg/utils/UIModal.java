package com.torrelia.lrpg.utils;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * One loading dialog at a time: showLoading replaces any dialog still open, hideLoading closes it.
 */
public class UIModal {
    private static ProgressDialog loading;

    public static void showLoading(Activity activity, String title, String msg) {
        hideLoading();
        if (activity == null || activity.isFinishing()) return;
        loading = ProgressDialog.show(activity, title, msg, true, false);
    }

    public static void hideLoading() {
        if (loading != null) {
            try {
                if (loading.isShowing()) loading.dismiss();
            } catch (IllegalArgumentException e) {
                // The activity's window is already gone.
                e.fillInStackTrace();
            }
            loading = null;
        }
    }
}
