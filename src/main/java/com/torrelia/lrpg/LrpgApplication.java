/*
 * Keeps the application object and its context in static fields so other classes can reach them
 * without a Context, and reads the app's display label from the package manager.
 */
package com.torrelia.lrpg;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.multidex.MultiDexApplication;

public class LrpgApplication extends MultiDexApplication {
    private static LrpgApplication instance;
    private static Context context;
    private static String appName = "壹品购";
    private static PackageInfo info;

    public static LrpgApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static getters return null until this runs, so callers must not use them before the
        // application has been created.
        context = getApplicationContext();
        instance = this;
        PackageManager pm = this.getPackageManager();
        try {
            info = pm.getPackageInfo("com.torrelia.lrpg", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.fillInStackTrace();
        }
        // appName keeps its default when the package lookup fails, and takes the installed label
        // when it succeeds.
        if (info != null) {
            appName = info.applicationInfo.loadLabel(pm).toString();
        }
    }

    public static Context getAppContext() {
        return context;
    }
}
