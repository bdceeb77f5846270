package com.torrelia.lrpg.wxapi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shares to WeChat through the open SDK. Callers run it off the main thread, because the
 * thumbnail is fetched over the network.
 */
public class weixin {

    // WeChat refuses thumbnails above 32 KB.
    private static final int THUMB_MAX_BYTES = 32 * 1024;
    private static final int THUMB_SIZE = 150;

    /**
     * For type "webpage", sends a webpage message built from info {title, desc, pic, url} to the
     * given scene (0: a chat). The thumbnail is made from the picture at "pic"; when it cannot be
     * fetched the message goes without one. Other types send nothing.
     */
    public static void share(IWXAPI api, Activity activity, String type, int scene, JSONObject info) {
        if (!"webpage".equals(type)) {
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = info.optString("url");

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = info.optString("title");
        msg.description = info.optString("desc");
        byte[] thumb = thumbData(info.optString("pic"));
        if (thumb != null) {
            msg.thumbData = thumb;
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = type + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    /** Fetches the picture and returns it as a JPEG of at most 150x150 under 32 KB, or null. */
    private static byte[] thumbData(String pic) {
        if (pic == null || pic.equals("")) {
            return null;
        }
        if (pic.startsWith("//")) {
            pic = "https:" + pic;
        }
        Bitmap source;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(pic).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            InputStream in = conn.getInputStream();
            source = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            Log.e("weixin", "thumbnail fetch failed: " + pic, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        if (source == null) {
            return null;
        }

        // Fit inside 150x150, keeping the picture's proportions.
        float scale = Math.min((float) THUMB_SIZE / source.getWidth(), (float) THUMB_SIZE / source.getHeight());
        int w = Math.max(1, Math.round(source.getWidth() * scale));
        int h = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap thumb = Bitmap.createScaledBitmap(source, w, h, true);
        if (thumb != source) {
            source.recycle();
        }

        byte[] data = null;
        for (int quality = 90; quality >= 10; quality -= 10) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, quality, out);
            data = out.toByteArray();
            if (data.length <= THUMB_MAX_BYTES) {
                break;
            }
        }
        thumb.recycle();
        if (data.length > THUMB_MAX_BYTES) {
            return null;
        }
        return data;
    }
}
