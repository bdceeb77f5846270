// Stand-in for the CSJ ad SDK: the dislike callback type. The placeholder has no dislike button,
// so the stand-in never calls it.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {

    interface DislikeInteractionCallback {
        void onSelected(int position, String value, boolean enforce);

        void onCancel();

        void onShow();
    }
}
