// Stand-in for the CSJ ad SDK: a loaded splash ad. Its view is the placeholder; once shown it
// reports onAdShow and, after StandIn.SPLASH_MS, onAdTimeOver.
package com.bytedance.sdk.openadsdk;

import adstandin.StandIn;

import android.content.Context;
import android.view.View;

public class TTSplashAd {

    private final View view;
    private AdInteractionListener listener;

    TTSplashAd(Context context) {
        view = StandIn.placeholder(context, 0);
    }

    public View getSplashView() {
        return view;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    /** 3 is a landing-page ad: the stand-in has no download ads. */
    public int getInteractionType() {
        return 3;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    /** Called by the loader right after onSplashAdLoad. */
    void start() {
        StandIn.post(() -> listener.onAdShow(view, 3), 0);
        StandIn.post(() -> listener.onAdTimeOver(), StandIn.SPLASH_MS);
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }
}
