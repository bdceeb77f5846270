// Stand-in for the GDT ad SDK: splash callbacks of a splash that can zoom out when it ends.
package com.qq.e.ads.splash;

public interface SplashADZoomOutListener extends SplashADListener {
    void onZoomOut();

    void onZoomOutPlayFinish();

    boolean isSupportZoomOut();
}
