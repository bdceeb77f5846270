// Stand-in for the GDT ad SDK: the rewarded video. loadAD answers onADLoad, then onVideoCached;
// showAD fills the screen with the placeholder and plays through: onADShow and onADExpose, then
// onVideoComplete and onReward after StandIn.VIDEO_MS, then onADClose after StandIn.VIDEO_CLOSE_MS.
package com.qq.e.ads.rewardvideo;

import android.content.Context;

import com.qq.e.comm.util.AdError;
import adstandin.StandIn;

import java.util.HashMap;

public class RewardVideoAD {

    private final Context context;
    private final String posId;
    private final RewardVideoADListener listener;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener, boolean volumeOn) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
    }

    public void loadAD() {
        StandIn.post(() -> {
            if (StandIn.noAd(posId)) {
                listener.onError(AdError.noAd());
                return;
            }
            listener.onADLoad();
            StandIn.post(listener::onVideoCached, 100);
        }, StandIn.LOAD_MS);
    }

    public void showAD() {
        StandIn.playVideo(context, () -> {
            listener.onADShow();
            listener.onADExpose();
        }, () -> {
            listener.onVideoComplete();
            listener.onReward(new HashMap<>());
        }, listener::onADClose);
    }
}
