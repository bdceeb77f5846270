// Stand-in for the GDT ad SDK: the splash ad. fetchAndShowIn loads (onADLoaded with an expiry 30
// minutes ahead), puts the placeholder in the container (onADPresent, onADExposure) and, after
// StandIn.SPLASH_MS, ends: onZoomOut when the listener supports zooming out, else onADDismissed.
// Zoomed out, the small ad plays on after zoomOutAnimationFinish (onZoomOutPlayFinish) and, after
// StandIn.SPLASH_MS more, closes as a user closing it would (its view leaves, onADDismissed).
package com.qq.e.ads.splash;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;
import adstandin.StandIn;

public class SplashAD {

    private final Context context;
    private final String posId;
    private final SplashADListener listener;
    private FrameLayout ad;

    public SplashAD(Context context, String posId, SplashADListener listener) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    public void fetchAndShowIn(ViewGroup container) {
        StandIn.post(() -> {
            if (StandIn.noAd(posId)) {
                listener.onNoAD(AdError.noAd());
                return;
            }
            listener.onADLoaded(System.currentTimeMillis() + 30 * 60 * 1000L);
            ad = StandIn.placeholder(context, 0);
            container.addView(ad);
            listener.onADPresent();
            listener.onADExposure();
            StandIn.post(() -> {
                if (listener instanceof SplashADZoomOutListener
                        && ((SplashADZoomOutListener) listener).isSupportZoomOut()) {
                    ((SplashADZoomOutListener) listener).onZoomOut();
                } else {
                    listener.onADDismissed();
                }
            }, StandIn.SPLASH_MS);
        }, StandIn.LOAD_MS);
    }

    /** Told by the app when its zoom-out animation is over. */
    public void zoomOutAnimationFinish() {
        ((SplashADZoomOutListener) listener).onZoomOutPlayFinish();
        StandIn.post(() -> {
            if (ad.getParent() != null) {
                ((ViewGroup) ad.getParent()).removeView(ad);
            }
            listener.onADDismissed();
        }, StandIn.SPLASH_MS);
    }
}
