// Stand-in for the GDT ad SDK: video events of a NativeExpressADData2. Stand-in ads are no
// videos, so it is never called.
package com.qq.e.ads.nativ.express2;

public interface MediaEventListener {
    void onVideoCache();

    void onVideoStart();

    void onVideoResume();

    void onVideoPause();

    void onVideoComplete();

    void onVideoError();
}
