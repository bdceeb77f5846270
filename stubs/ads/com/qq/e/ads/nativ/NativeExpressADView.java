// Stand-in for the GDT ad SDK: a loaded native express ad, a view holding the placeholder.
// render() reports onRenderSuccess.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

import com.qq.e.comm.pi.AdData;
import adstandin.StandIn;

public class NativeExpressADView extends FrameLayout {

    private final NativeExpressAD.NativeExpressADListener listener;

    NativeExpressADView(Context context, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.listener = listener;
        addView(StandIn.placeholder(context, 120));
    }

    /** An image-and-text ad, pattern type 1. */
    public AdData getBoundData() {
        return () -> 1;
    }

    public void setMediaListener(NativeExpressMediaListener mediaListener) {
    }

    public void render() {
        StandIn.post(() -> listener.onRenderSuccess(this), 0);
    }

    public void destroy() {
        removeAllViews();
    }
}
