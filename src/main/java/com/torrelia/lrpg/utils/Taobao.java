package com.torrelia.lrpg.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands the user over to the installed Taobao app with plain Android intents. Callers check that
 * the app is installed before calling.
 */
public class Taobao {

    private static final String PACKAGE = "com.taobao.taobao";

    /**
     * Records in Cache "tbInit" that the hand-off is ready, so item pages open through the
     * taobao:// link (openDetail) instead of the plain web link (oldOpenDetail).
     */
    public static void init(Application application) {
        new Cache(application).put("tbInit", "1");
    }

    /** Starts the Taobao app on its home screen. */
    public static void oldOpen(Context context) {
        launch(context, PACKAGE);
    }

    /**
     * Opens an item or coupon page in the Taobao app through its own taobao:// link. Falls back to
     * oldOpenDetail when the app takes no such link.
     */
    public static void openDetail(Activity activity, String url) {
        String web = webUrl(url);
        String link = "taobao://" + web.substring(web.indexOf("://") + 3);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setPackage(PACKAGE);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            oldOpenDetail(activity, url);
        }
    }

    /**
     * Opens an item or coupon page by giving its https link to the Taobao app. When the app takes
     * no such link, it is just started.
     */
    public static void oldOpenDetail(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl(url)));
        intent.setPackage(PACKAGE);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            launch(activity, PACKAGE);
        }
    }

    // Item links come without a scheme ("//item.taobao.com/item.htm?id=1"); those get https.
    private static String webUrl(String url) {
        if (url.startsWith("//")) {
            return "https:" + url;
        }
        if (!url.contains("://")) {
            return "https://" + url;
        }
        return url;
    }

    /** Starts an installed app by its package name; does nothing when it has no launcher entry. */
    static void launch(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return;
        }
        // The context may be an Application or a fragment's host, which need a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
