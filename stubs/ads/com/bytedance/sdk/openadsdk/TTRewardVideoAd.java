// Stand-in for the CSJ ad SDK: a loaded rewarded video. Shown, it fills the screen with the
// placeholder and plays through: onAdShow, then onVideoComplete and onRewardVerify after
// StandIn.VIDEO_MS, then onAdClose after StandIn.VIDEO_CLOSE_MS.
package com.bytedance.sdk.openadsdk;

import adstandin.StandIn;

import android.app.Activity;

public class TTRewardVideoAd {

    private RewardAdInteractionListener listener;

    TTRewardVideoAd() {
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity, TTAdConstant.RitScenes scenes, String scenesName) {
        StandIn.playVideo(activity, listener::onAdShow, () -> {
            listener.onVideoComplete();
            listener.onRewardVerify(true, 1, "reward", 0, "");
        }, listener::onAdClose);
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onSkippedVideo();
    }
}
