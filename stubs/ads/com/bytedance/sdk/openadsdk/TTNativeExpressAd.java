// Stand-in for the CSJ ad SDK: a loaded feed or interstitial ad. render() reports onRenderSuccess
// with the placeholder view; as an interstitial it shows in a closeable dialog, reporting onAdShow
// and, when closed, onAdDismiss.
package com.bytedance.sdk.openadsdk;

import adstandin.StandIn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class TTNativeExpressAd {

    private final Context context;
    private AdInteractionListener listener;
    private View view;
    private Dialog dialog;

    TTNativeExpressAd(Context context) {
        this.context = context;
    }

    public void setExpressInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    /** The placeholder has no dislike button, so the callback is never called. */
    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
    }

    public void render() {
        StandIn.post(() -> {
            view = StandIn.placeholder(context, 120);
            listener.onRenderSuccess(view, view.getLayoutParams().width, view.getLayoutParams().height);
        }, 0);
    }

    public void showInteractionExpressAd(Activity activity) {
        dialog = StandIn.showDialog(activity, true, d -> listener.onAdDismiss());
        if (dialog != null) {
            StandIn.post(() -> listener.onAdShow(view, 3), 0);
        }
    }

    public void destroy() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public interface AdInteractionListener {
        void onAdDismiss();

        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }
}
