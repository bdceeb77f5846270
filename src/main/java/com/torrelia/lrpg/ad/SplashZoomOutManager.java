package com.torrelia.lrpg.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.ads.splash.SplashAD;
import com.torrelia.lrpg.utils.UIUtils;

/**
 * Hands a GDT splash ad over from the splash screen to the main screen and shrinks it there into
 * a small window in the bottom right corner.
 */
public class SplashZoomOutManager {
    private static final float ZOOM_SCALE = 0.3f;
    private static final long ZOOM_DURATION = 600;
    private static SplashZoomOutManager instance;

    private SplashAD splashAD;
    private View splashView;
    private int[] splashPosition = new int[2];

    public static synchronized SplashZoomOutManager getInstance() {
        if (instance == null) {
            instance = new SplashZoomOutManager();
        }
        return instance;
    }

    /**
     * Keeps the ad and its view, with the view's place inside the splash screen's decor view.
     */
    public void setSplashInfo(SplashAD ad, View splashView, View decorView) {
        this.splashAD = ad;
        this.splashView = splashView;
        splashPosition = new int[2];
        if (splashView != null) {
            int[] viewOnScreen = new int[2];
            int[] decorOnScreen = new int[2];
            splashView.getLocationOnScreen(viewOnScreen);
            decorView.getLocationOnScreen(decorOnScreen);
            splashPosition[0] = viewOnScreen[0] - decorOnScreen[0];
            splashPosition[1] = viewOnScreen[1] - decorOnScreen[1];
        }
    }

    /**
     * Moves the splash view onto the activity's content at its old place, animates it down to the
     * bottom right corner and then tells the ad the zoom-out animation is done.
     */
    public void zoomOut(Activity activity) {
        if (splashView == null || splashAD == null) {
            return;
        }
        final View view = splashView;
        final SplashAD ad = splashAD;
        splashView = null;
        splashAD = null;
        int width = view.getWidth();
        int height = view.getHeight();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(view, new FrameLayout.LayoutParams(width, height));
        view.setPivotX(0);
        view.setPivotY(0);
        view.setX(splashPosition[0]);
        view.setY(splashPosition[1]);
        float margin = UIUtils.dp2px(16);
        view.animate()
                .scaleX(ZOOM_SCALE)
                .scaleY(ZOOM_SCALE)
                .x(content.getWidth() - width * ZOOM_SCALE - margin)
                .y(content.getHeight() - height * ZOOM_SCALE - margin)
                .setDuration(ZOOM_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        ad.zoomOutAnimationFinish();
                    }
                });
    }
}
