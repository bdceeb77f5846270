// Stand-in for the GDT ad SDK: the native express loader. loadAD answers onADLoaded with one
// NativeExpressADView, or onNoAD for an empty slot id.
package com.qq.e.ads.nativ;

import android.content.Context;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;
import adstandin.StandIn;

import java.util.Collections;
import java.util.List;

public class NativeExpressAD {

    private final Context context;
    private final String posId;
    private final NativeExpressADListener listener;

    public NativeExpressAD(Context context, ADSize size, String posId, NativeExpressADListener listener) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    /** Video settings are accepted and not kept: the stand-in plays no video. */
    public void setVideoOption(VideoOption option) {
    }

    public void setVideoPlayPolicy(int policy) {
    }

    /** One ad, whatever the count. */
    public void loadAD(int count) {
        StandIn.post(() -> {
            if (StandIn.noAd(posId)) {
                listener.onNoAD(AdError.noAd());
                return;
            }
            listener.onADLoaded(Collections.singletonList(new NativeExpressADView(context, listener)));
        }, StandIn.LOAD_MS);
    }

    public interface NativeExpressADListener {
        void onNoAD(AdError adError);

        void onADLoaded(List<NativeExpressADView> list);

        void onRenderFail(NativeExpressADView view);

        void onRenderSuccess(NativeExpressADView view);

        void onADExposure(NativeExpressADView view);

        void onADClicked(NativeExpressADView view);

        void onADClosed(NativeExpressADView view);

        void onADLeftApplication(NativeExpressADView view);

        void onADOpenOverlay(NativeExpressADView view);

        void onADCloseOverlay(NativeExpressADView view);
    }
}
