// Stand-in for the CSJ ad SDK: a loaded rewarded video. Shown, it fills the screen with the
// placeholder and plays through: onAdShow, then onVideoComplete and onRewardVerify after
// StandIn.VIDEO_MS, then onAdClose after StandIn.VIDEO_CLOSE_MS.
package com.bytedance.sdk.openadsdk;

import adstandin.StandIn;

import android.app.Activity;
import android.app.Dialog;

public class TTRewardVideoAd {

    private RewardAdInteractionListener listener;

    TTRewardVideoAd() {
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity, TTAdConstant.RitScenes scenes, String scenesName) {
        final Dialog dialog = StandIn.showDialog(activity, false, null);
        StandIn.post(() -> listener.onAdShow(), 0);
        StandIn.post(() -> {
            listener.onVideoComplete();
            listener.onRewardVerify(true, 1, "reward", 0, "");
        }, StandIn.VIDEO_MS);
        StandIn.post(() -> {
            if (dialog != null) {
                dialog.dismiss();
            }
            listener.onAdClose();
        }, StandIn.VIDEO_CLOSE_MS);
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
