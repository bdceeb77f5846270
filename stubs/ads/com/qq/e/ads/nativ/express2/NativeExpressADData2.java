// Stand-in for the GDT ad SDK: a loaded NativeExpressAD2 ad. render() makes the placeholder view
// and reports onRenderSuccess.
package com.qq.e.ads.nativ.express2;

import android.content.Context;
import android.view.View;

import adstandin.StandIn;

public class NativeExpressADData2 {

    private final Context context;
    private AdEventListener listener;
    private View view;

    NativeExpressADData2(Context context) {
        this.context = context;
    }

    public void setAdEventListener(AdEventListener listener) {
        this.listener = listener;
    }

    public void setMediaListener(MediaEventListener mediaListener) {
    }

    public void render() {
        StandIn.post(() -> {
            view = StandIn.placeholder(context, 120);
            listener.onRenderSuccess();
        }, 0);
    }

    /** The placeholder, a ViewGroup; null before render. */
    public View getAdView() {
        return view;
    }

    public void destroy() {
        view = null;
    }
}
