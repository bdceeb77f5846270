// Stand-in for the GDT ad SDK: the express rewarded video. loadAD answers onAdLoaded, then
// onVideoCached, after which checkValidity() is VALID until shown; showAD fills the screen with
// the placeholder and plays through: onShow and onExpose, then onVideoComplete and onReward after
// StandIn.VIDEO_MS, then onClose after StandIn.VIDEO_CLOSE_MS.
package com.qq.e.ads.rewardvideo2;

import android.app.Activity;
import android.content.Context;

import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions;
import com.qq.e.comm.util.AdError;
import adstandin.StandIn;
import com.qq.e.comm.util.VideoAdValidity;

import java.util.HashMap;

public class ExpressRewardVideoAD {

    private final String posId;
    private final ExpressRewardVideoAdListener listener;
    private VideoAdValidity validity = VideoAdValidity.NONE_CACHE;

    public ExpressRewardVideoAD(Context context, String posId, ExpressRewardVideoAdListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
    }

    public void loadAD() {
        validity = VideoAdValidity.NONE_CACHE;
        StandIn.post(() -> {
            if (StandIn.noAd(posId)) {
                listener.onError(AdError.noAd());
                return;
            }
            listener.onAdLoaded();
            StandIn.post(() -> {
                validity = VideoAdValidity.VALID;
                listener.onVideoCached();
            }, 100);
        }, StandIn.LOAD_MS);
    }

    public VideoAdValidity checkValidity() {
        return validity;
    }

    public void showAD(Activity activity) {
        validity = VideoAdValidity.SHOWED;
        StandIn.playVideo(activity, () -> {
            listener.onShow();
            listener.onExpose();
        }, () -> {
            listener.onVideoComplete();
            listener.onReward(new HashMap<>());
        }, listener::onClose);
    }
}
