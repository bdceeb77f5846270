/*
 * Each public request method posts its work to a shared pool, opens the connection through open,
 * writes any body, and hands the result or a failure object to deliver, which moves the callback
 * onto the main thread. Errors never reach the caller as exceptions: I/O and JSON errors become a
 * failure object, and an error thrown by a callback is logged. Both downloads check the status
 * first and copy through copyWithProgress, which posts its progress through the same main-thread
 * handler. Because several requests may run at once, their callbacks can come back in any order.
 */
package com.torrelia.lrpg.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * HTTP client of the app. Requests run on a small worker pool; every DoneFunction is called on the
 * main thread, with the server's JSON object or, when the request fails, with code "-1" and a msg.
 * Downloads call back with their own codes (see downfile and downfileApk).
 */
public class AjaxHttp {
    private static final String TAG = "AjaxHttp";
    private static final String FAIL_CODE = "-1";
    /**
     * Both timeouts are in milliseconds: 15 s to connect, 30 s between reads.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private static AjaxHttp instance;

    /**
     * Up to four requests run together and the rest wait in the pool's queue; the daemon flag
     * keeps idle workers from holding the process open.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AjaxHttp");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Callbacks and progress updates all go through this handler so views are only touched on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface DoneFunction {
        void callBack(JSONObject obj) throws JSONException;
    }

    /**
     * Lazily created under the class lock, so one pool and one handler serve the whole process.
     */
    public static synchronized AjaxHttp getInstance() {
        if (instance == null) instance = new AjaxHttp();
        return instance;
    }

    /**
     * GET of url; the keys of params, when there are any, are added to its query string.
     */
    public void get(final String url, final JSONObject params, final DoneFunction doneFunction) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // Null params yield an empty query and leave the URL as given. Example: url
                    // "a?x=1" with params {p: "b c"} becomes "a?x=1&p=b+c", since URLEncoder turns
                    // a space into '+'.
                    String query = formEncode(params);
                    String fullUrl = url;
                    if (!query.isEmpty()) fullUrl += (url.contains("?") ? "&" : "?") + query;
                    conn = open(fullUrl);
                    conn.setRequestMethod("GET");
                    // readJson also reads error bodies, so a 4xx or 5xx answer with a JSON body
                    // reaches the callback as a normal object; only a missing body or non-JSON
                    // text becomes a failure.
                    deliver(doneFunction, readJson(conn));
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "get " + url + ": " + e);
                    deliver(doneFunction, failure("网络请求失败"));
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        });
    }

    /**
     * POST to params.reqUrl; every other key of params goes in the form-urlencoded body.
     */
    public void post(final JSONObject params, final DoneFunction doneFunction) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                // A missing reqUrl gives "", on which new URL throws MalformedURLException, an
                // IOException, so the caller still gets the failure object.
                String url = params.optString("reqUrl", "");
                try {
                    byte[] body = formEncode(params).getBytes(StandardCharsets.UTF_8);
                    conn = open(url);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // The byte count must match exactly what is written below; it has to be set
                    // before getOutputStream is called.
                    conn.setFixedLengthStreamingMode(body.length);
                    // Closing the body stream before readJson finishes the request body so the
                    // response can be read.
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body);
                    }
                    deliver(doneFunction, readJson(conn));
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "post " + url + ": " + e);
                    deliver(doneFunction, failure("网络请求失败"));
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        });
    }

    /**
     * multipart/form-data POST to params.reqUrl: the other keys as fields, the file as field "file".
     */
    public void uploadfile(final JSONObject params, final File file, final DoneFunction doneFunction) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                String url = params.optString("reqUrl", "");
                // Each part opens with "--" plus this boundary, and the body ends with the
                // boundary followed by "--".
                String boundary = "----AjaxHttp" + System.currentTimeMillis();
                try {
                    conn = open(url);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    try (OutputStream out = conn.getOutputStream()) {
                        Iterator<String> keys = params.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (key.equals("reqUrl")) continue;
                            out.write(("--" + boundary + "\r\n"
                                    + "Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
                                    + params.optString(key, "") + "\r\n").getBytes(StandardCharsets.UTF_8));
                        }
                        // The content type is guessed from the file name's extension and falls
                        // back to application/octet-stream when nothing matches.
                        String type = URLConnection.guessContentTypeFromName(file.getName());
                        out.write(("--" + boundary + "\r\n"
                                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                                + "Content-Type: " + (type != null ? type : "application/octet-stream") + "\r\n\r\n")
                                .getBytes(StandardCharsets.UTF_8));
                        try (InputStream in = new FileInputStream(file)) {
                            copy(in, out);
                        }
                        // The leading CRLF ends the file data before the closing boundary.
                        out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                    }
                    deliver(doneFunction, readJson(conn));
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "uploadfile " + url + ": " + e);
                    deliver(doneFunction, failure("上传失败"));
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        });
    }

    /**
     * Downloads a video into the shared Movies folder, where the gallery lists it. Progress goes
     * to progressBar and textView. Calls back code "0" when saved, "-1" and msg on failure.
     */
    public void downfile(final Context ctx, final String url, final ProgressBar progressBar, final TextView textView, final DoneFunction doneFunction) {
        // Taken on the calling thread so the worker keeps the application context and not the
        // caller's.
        final Context appContext = ctx.getApplicationContext();
        pool.execute(new Runnable() {
            @Override
            public void run() {
                // The name carries the current time in milliseconds, so successive downloads get
                // different names.
                String fileName = "VID_" + System.currentTimeMillis() + ".mp4";
                HttpURLConnection conn = null;
                Uri itemUri = null;
                File outFile = null;
                try {
                    conn = open(url);
                    conn.setRequestMethod("GET");
                    // A non-2xx status aborts before any file or MediaStore entry is created.
                    checkStatus(conn);
                    // This is -1 when the server sends no length; copyWithProgress then shows
                    // kilobytes instead of a percentage.
                    long total = conn.getContentLengthLong();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentResolver resolver = appContext.getContentResolver();
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
                        // IS_PENDING 1 hides the entry from other apps while it is written; it is
                        // cleared once the copy has finished.
                        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                        itemUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                        if (itemUri == null) throw new IOException("MediaStore insert failed");
                        try (InputStream in = conn.getInputStream(); OutputStream out = resolver.openOutputStream(itemUri)) {
                            if (out == null) throw new IOException("MediaStore stream failed");
                            copyWithProgress(in, out, total, progressBar, textView);
                        }
                        values.clear();
                        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        resolver.update(itemUri, values, null, null);
                    } else {
                        // Below Android Q the file is written straight into the public Movies
                        // folder and then handed to the media scanner so the gallery finds it.
                        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                        if (!dir.exists() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
                        outFile = new File(dir, fileName);
                        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(outFile)) {
                            copyWithProgress(in, out, total, progressBar, textView);
                        }
                        MediaScannerConnection.scanFile(appContext, new String[]{outFile.getAbsolutePath()}, new String[]{"video/mp4"}, null);
                    }
                    JSONObject result = new JSONObject();
                    result.put("code", "0");
                    result.put("msg", "下载完成");
                    deliver(doneFunction, result);
                } catch (IOException | JSONException | RuntimeException e) {
                    Log.e(TAG, "downfile " + url + ": " + e);
                    // Whatever was created before the failure, MediaStore entry or file, is
                    // removed so no partial video is left behind.
                    if (itemUri != null) appContext.getContentResolver().delete(itemUri, null, null);
                    if (outFile != null && outFile.exists()) outFile.delete();
                    deliver(doneFunction, failure("下载失败"));
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        });
    }

    /**
     * Downloads a package into ctx.getCacheDir(), named after the URL's last path segment, with
     * progress in progressBar and textView. Calls back code "1" and fileName when done, "-1" and
     * msg on failure.
     */
    public void downfileApk(final Context ctx, final String url, final ProgressBar progressBar, final TextView textView, final DoneFunction doneFunction) {
        final File dir = ctx.getCacheDir();
        pool.execute(new Runnable() {
            @Override
            public void run() {
                // Example: ".../app/v2.apk?x=1" gives "v2.apk"; a URL with no path segment gives
                // null and falls back to "update.apk". A file of the same name in the cache is
                // overwritten.
                String fileName = Uri.parse(url).getLastPathSegment();
                if (fileName == null || fileName.isEmpty()) fileName = "update.apk";
                File outFile = new File(dir, fileName);
                HttpURLConnection conn = null;
                try {
                    conn = open(url);
                    conn.setRequestMethod("GET");
                    checkStatus(conn);
                    long total = conn.getContentLengthLong();
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(outFile)) {
                        copyWithProgress(in, out, total, progressBar, textView);
                    }
                    JSONObject result = new JSONObject();
                    // Success here is code "1", unlike downfile's "0"; fileName is relative to the
                    // cache directory.
                    result.put("code", "1");
                    result.put("fileName", fileName);
                    result.put("msg", "下载完成");
                    deliver(doneFunction, result);
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "downfileApk " + url + ": " + e);
                    // A partly written package is deleted so it cannot be mistaken for a finished
                    // one.
                    if (outFile.exists()) outFile.delete();
                    deliver(doneFunction, failure("下载失败"));
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        });
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setUseCaches(false);
        return conn;
    }

    /** Every key but reqUrl as key=value pairs, UTF-8 URL-encoded. */
    private static String formEncode(JSONObject params) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Null params encode to an empty string, so get leaves its URL untouched.
        if (params == null) return "";
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals("reqUrl")) continue;
            if (sb.length() > 0) sb.append('&');
            // URLEncoder.encode with a charset name can throw UnsupportedEncodingException, an
            // IOException, which is why this method declares IOException; optString turns numbers
            // and booleans into their text form.
            sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(params.optString(key, ""), "UTF-8"));
        }
        return sb.toString();
    }

    /** The response body as a JSON object; an error status still yields the server's JSON. */
    private static JSONObject readJson(HttpURLConnection conn) throws IOException, JSONException {
        // getResponseCode sends the request if it has not gone yet; for 400 and above
        // getInputStream would throw, so the error stream is read, and it is null when there is no
        // body.
        int status = conn.getResponseCode();
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) throw new IOException("HTTP " + status);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            copy(in, buf);
        } finally {
            in.close();
        }
        // The whole body is buffered and decoded as UTF-8; an empty body, a JSON array or plain
        // text throws JSONException, which the callers turn into a failure.
        return new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
    }

    private static void checkStatus(HttpURLConnection conn) throws IOException {
        int status = conn.getResponseCode();
        // Only 2xx passes; any 1xx, 3xx, 4xx or 5xx status ends the download as a failure.
        if (status < 200 || status >= 300) throw new IOException("HTTP " + status);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
    }

    /** Copies while showing the percentage, or the size read so far when the length is unknown. */
    private void copyWithProgress(InputStream in, OutputStream out, long total, ProgressBar progressBar, TextView textView) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        // Starting at -1 makes the first chunk always post an update.
        int shown = -1;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            done += n;
            if (total > 0) {
                // A post is made only when the whole percentage changes. Example: total 2,000,000
                // bytes: 10,000 read gives 0%, 30,000 gives 1%, so no more than 101 posts.
                int percent = (int) (done * 100 / total);
                if (percent != shown) {
                    shown = percent;
                    showProgress(progressBar, textView, percent, percent + "%");
                }
            } else {
                // With the length unknown the text changes once per 256 KB: 8 KB read gives step
                // 0, unlike -1, and shows "8KB"; the next update comes at 256 KB.
                int kb = (int) (done / 1024);
                if (kb / 256 != shown) {
                    shown = kb / 256;
                    showProgress(progressBar, textView, -1, kb + "KB");
                }
            }
        }
        // With a known length the loop itself reaches 100% once all the bytes arrive; with an
        // unknown length the bar is set to 100 only here, at the end.
        if (total <= 0) showProgress(progressBar, textView, 100, "100%");
    }

    private void showProgress(final ProgressBar progressBar, final TextView textView, final int percent, final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A percent of -1 leaves the bar as it is, and either view may be null.
                if (progressBar != null && percent >= 0) {
                    progressBar.setMax(100);
                    progressBar.setProgress(percent);
                }
                if (textView != null) textView.setText(text);
            }
        });
    }

    private static JSONObject failure(String msg) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", FAIL_CODE);
            obj.put("msg", msg);
        } catch (JSONException e) {
            e.fillInStackTrace();
        }
        return obj;
    }

    private void deliver(final DoneFunction doneFunction, final JSONObject obj) {
        // With no callback the request still runs, but its result is dropped.
        if (doneFunction == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    doneFunction.callBack(obj);
                } catch (JSONException e) {
                    Log.e(TAG, "callBack: " + e);
                }
            }
        });
    }
}
