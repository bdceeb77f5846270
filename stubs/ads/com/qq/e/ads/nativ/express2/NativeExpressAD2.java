// Stand-in for the GDT ad SDK: the second native express loader. loadAd answers onLoadSuccess with
// one NativeExpressADData2, or onNoAD for an empty slot id.
package com.qq.e.ads.nativ.express2;

import android.content.Context;

import com.qq.e.comm.util.AdError;
import adstandin.StandIn;

import java.util.Collections;
import java.util.List;

public class NativeExpressAD2 {

    private final Context context;
    private final String posId;
    private final AdLoadListener listener;

    public NativeExpressAD2(Context context, String posId, AdLoadListener listener) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    /** Sizes are accepted and not used: every placeholder has the same shape. */
    public void setAdSize(int width, int height) {
    }

    public void setVideoOption2(VideoOption2 option) {
    }

    /** One ad, whatever the count. */
    public void loadAd(int count) {
        StandIn.post(() -> {
            if (StandIn.noAd(posId)) {
                listener.onNoAD(AdError.noAd());
                return;
            }
            listener.onLoadSuccess(Collections.singletonList(new NativeExpressADData2(context)));
        }, StandIn.LOAD_MS);
    }

    public interface AdLoadListener {
        void onNoAD(AdError adError);

        void onLoadSuccess(List<NativeExpressADData2> list);
    }
}
