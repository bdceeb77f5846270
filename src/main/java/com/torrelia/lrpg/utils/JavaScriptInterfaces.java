package com.torrelia.lrpg.utils;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.torrelia.lrpg.UpdateServiceActivity;

/**
 * The bridge WebpageActivity and WxbzActivity give their pages as "myObj". The about page calls
 * myObj.update(url) to download and install a newer package.
 */
public class JavaScriptInterfaces {

    /**
     * Opens UpdateServiceActivity with the package URL as its "verUrl" extra. An empty URL keeps
     * that screen's default package address.
     */
    @JavascriptInterface
    public void update(String url) {
        Context context = UIUtils.getContext();
        Intent intent = new Intent(context, UpdateServiceActivity.class);
        intent.putExtra("verUrl", url == null ? "" : url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
