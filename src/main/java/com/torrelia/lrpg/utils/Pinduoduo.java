package com.torrelia.lrpg.utils;

import android.content.Context;

/** Hands the user over to the installed Pinduoduo app. Callers check that it is installed. */
public class Pinduoduo {

    private static final String PACKAGE = "com.xunmeng.pinduoduo";

    /** Starts the Pinduoduo app on its home screen. */
    public static void oldOpen(Context context) {
        Taobao.launch(context, PACKAGE);
    }
}
