// Stand-in for the CSJ ad SDK: the entry point. init keeps what it is given.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {

    static Context context;
    static TTAdConfig config;
    private static final TTAdManager MANAGER = new TTAdManager();

    private TTAdSdk() {
    }

    public static void init(Context context, TTAdConfig config) {
        TTAdSdk.context = context;
        TTAdSdk.config = config;
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
