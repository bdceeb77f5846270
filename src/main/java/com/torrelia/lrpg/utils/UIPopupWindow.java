package com.torrelia.lrpg.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Shows a view in a focusable PopupWindow over the activity and returns the window, so the caller
 * can dismiss it. A tap outside the content or the back key also closes it.
 */
public class UIPopupWindow {

    public static PopupWindow CenterShow(Activity activity, View contentView, View parent) {
        PopupWindow popupWindow = create(contentView, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.showAtLocation(parent != null ? parent : activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        return popupWindow;
    }

    /**
     * Full width at the bottom. The activity window is dimmed while it shows; the default dismiss
     * listener sets the alpha back to 1.0 (a caller's own listener replaces it and must do the same).
     */
    public static PopupWindow BottomShow(final Activity activity, View contentView, View parent) {
        PopupWindow popupWindow = create(contentView, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setWindowAlpha(activity, 0.5f);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(activity, 1.0f);
            }
        });
        popupWindow.showAtLocation(parent != null ? parent : activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        return popupWindow;
    }

    private static PopupWindow create(View contentView, int width) {
        PopupWindow popupWindow = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        return popupWindow;
    }

    private static void setWindowAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        layoutParams.alpha = alpha;
        activity.getWindow().setAttributes(layoutParams);
    }
}
