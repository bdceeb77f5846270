// Shared part of the two ad SDK stand-ins (CSJ and GDT): main-thread posting, the placeholder
// view, the ad dialog. Not part of either SDK's API.
package adstandin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class StandIn {

    /** Delay before a load answers. */
    public static final long LOAD_MS = 300;
    /** Splash countdown, from the splash being shown. */
    public static final long SPLASH_MS = 3000;
    /** Rewarded video: "completed" this long after the show, "closed" at VIDEO_CLOSE_MS. */
    public static final long VIDEO_MS = 1000;
    public static final long VIDEO_CLOSE_MS = 1500;

    private StandIn() {
    }

    /** Runs r on the main thread after delayMs, never inside the calling method. */
    public static void post(Runnable r, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }

    /** An empty slot id is a slot no service knows: it gets no ad. */
    public static boolean noAd(String codeId) {
        return codeId == null || codeId.isEmpty();
    }

    public static int dp(Context c, int dp) {
        return (int) (dp * c.getResources().getDisplayMetrics().density);
    }

    /** The ad: one solid shape with the word 广告. heightDp 0 fills the parent. */
    public static FrameLayout placeholder(Context c, int heightDp) {
        FrameLayout box = new FrameLayout(c);
        box.setBackgroundColor(Color.LTGRAY);
        box.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                heightDp > 0 ? dp(c, heightDp) : ViewGroup.LayoutParams.MATCH_PARENT));
        TextView word = new TextView(c);
        word.setText("广告");
        word.setTextSize(24);
        word.setTextColor(Color.DKGRAY);
        box.addView(word, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return box;
    }

    /**
     * Shows the placeholder in a dialog: closeable ones have a close button, the others fill the
     * screen and are closed by the caller. Returns null, showing nothing, when c is no live
     * activity.
     */
    public static Dialog showDialog(Context c, boolean closeable, DialogInterface.OnDismissListener onDismiss) {
        if (!(c instanceof Activity) || ((Activity) c).isFinishing()) {
            return null;
        }
        final Dialog dialog;
        if (closeable) {
            dialog = new Dialog(c);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout column = new LinearLayout(c);
            column.setOrientation(LinearLayout.VERTICAL);
            column.addView(placeholder(c, 300));
            Button close = new Button(c);
            close.setText("关闭");
            close.setOnClickListener((View v) -> dialog.dismiss());
            column.addView(close);
            dialog.setContentView(column);
        } else {
            dialog = new Dialog(c, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setCancelable(false);
            dialog.setContentView(placeholder(c, 0));
        }
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
        return dialog;
    }

    /**
     * Plays a rewarded video in a full-screen dialog: shown at once, completed after VIDEO_MS,
     * then the dialog closes and closed runs after VIDEO_CLOSE_MS.
     */
    public static void playVideo(Context c, Runnable shown, Runnable completed, Runnable closed) {
        final Dialog dialog = showDialog(c, false, null);
        post(shown, 0);
        post(completed, VIDEO_MS);
        post(() -> {
            if (dialog != null) {
                dialog.dismiss();
            }
            closed.run();
        }, VIDEO_CLOSE_MS);
    }
}
