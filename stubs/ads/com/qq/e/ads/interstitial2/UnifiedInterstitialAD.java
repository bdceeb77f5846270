// Stand-in for the GDT ad SDK: the interstitial. loadAD answers onADReceive; show() puts the
// placeholder in a closeable dialog (onADOpened, onADExposure), and closing it reports onADClosed.
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.app.Dialog;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;
import adstandin.StandIn;

public class UnifiedInterstitialAD {

    private final Activity activity;
    private final String posId;
    private final UnifiedInterstitialADListener listener;
    private Dialog dialog;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        StandIn.post(() -> {
            if (StandIn.noAd(posId)) {
                listener.onNoAD(AdError.noAd());
                return;
            }
            listener.onADReceive();
        }, StandIn.LOAD_MS);
    }

    public void show() {
        dialog = StandIn.showDialog(activity, true, d -> listener.onADClosed());
        if (dialog != null) {
            StandIn.post(() -> {
                listener.onADOpened();
                listener.onADExposure();
            }, 0);
        }
    }

    public void close() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void destroy() {
        dialog = null;
    }

    /** Video settings are accepted and not kept: the stand-in plays no video. */
    public void setVideoOption(VideoOption option) {
    }

    public void setMaxVideoDuration(int seconds) {
    }

    public void setVideoPlayPolicy(int policy) {
    }
}
