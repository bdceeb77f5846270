// Stand-in for the GDT ad SDK: the self-rendered native loader. loadData answers onADLoaded with
// one NativeUnifiedADData, or onNoAD for an empty slot id.
package com.qq.e.ads.nativ;

import android.content.Context;

import com.qq.e.comm.util.AdError;
import adstandin.StandIn;

import java.util.Collections;

public class NativeUnifiedAD {

    private final String posId;
    private final NativeADUnifiedListener listener;

    public NativeUnifiedAD(Context context, String posId, NativeADUnifiedListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    /** One ad, whatever the count. */
    public void loadData(int count) {
        StandIn.post(() -> {
            if (StandIn.noAd(posId)) {
                listener.onNoAD(AdError.noAd());
                return;
            }
            listener.onADLoaded(Collections.singletonList(new NativeUnifiedADData()));
        }, StandIn.LOAD_MS);
    }
}
