package com.torrelia.lrpg.utils;

import android.content.Context;

/** Hands the user over to the installed JD app. Callers check that it is installed. */
public class Jingdong {

    private static final String PACKAGE = "com.jingdong.app.mall";

    /** Starts the JD app on its home screen. */
    public static void oldOpen(Context context) {
        Taobao.launch(context, PACKAGE);
    }
}
