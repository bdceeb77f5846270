// Stand-in for the CSJ ad SDK: the loaders. Every load answers on the main thread after
// StandIn.LOAD_MS; an empty slot id gets onError.
package com.bytedance.sdk.openadsdk;

import adstandin.StandIn;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class TTAdNative {

    static final int NO_AD = 20001;

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    /** Loads, then shows the placeholder and counts down StandIn.SPLASH_MS to onAdTimeOver. */
    public void loadSplashAd(AdSlot adSlot, SplashAdListener listener, int timeout) {
        StandIn.post(() -> {
            if (StandIn.noAd(adSlot.codeId)) {
                listener.onError(NO_AD, "no ad for slot");
                return;
            }
            TTSplashAd ad = new TTSplashAd(context);
            listener.onSplashAdLoad(ad);
            ad.start();
        }, StandIn.LOAD_MS);
    }

    /** Loads, then caches a little later; the video plays once shown. */
    public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
        StandIn.post(() -> {
            if (StandIn.noAd(adSlot.codeId)) {
                listener.onError(NO_AD, "no ad for slot");
                return;
            }
            listener.onRewardVideoAdLoad(new TTRewardVideoAd());
            StandIn.post(listener::onRewardVideoCached, 100);
        }, StandIn.LOAD_MS);
    }

    public void loadNativeExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
        loadExpress(adSlot, listener);
    }

    public void loadInteractionExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
        loadExpress(adSlot, listener);
    }

    /** One ad, which the caller then renders. */
    private void loadExpress(AdSlot adSlot, NativeExpressAdListener listener) {
        StandIn.post(() -> {
            if (StandIn.noAd(adSlot.codeId)) {
                listener.onError(NO_AD, "no ad for slot");
                return;
            }
            listener.onNativeExpressAdLoad(Collections.singletonList(new TTNativeExpressAd(context)));
        }, StandIn.LOAD_MS);
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoCached();

        void onRewardVideoAdLoad(TTRewardVideoAd ad);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }
}
