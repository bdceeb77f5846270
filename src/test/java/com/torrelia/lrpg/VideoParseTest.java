/*
 * Opens VideoJxActivity from the home tab, pastes share text into its input and taps parse. On
 * success, the video layout becomes visible with the parsed URL in its VideoView, and the copy,
 * download and share buttons act on that URL. The download is checked through MediaStore's video
 * rows. The share is checked through a proxy IWXAPI that records the request. A second test checks
 * that empty input and an unrecognised link leave the layout hidden.
 */
package com.torrelia.lrpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.torrelia.lrpg.ad.Ad;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Job 16: parsing a pasted share link, then playing, copying, saving and sharing the video. */
public class VideoParseTest extends AppTestBase {
    /**
     * Robolectric's application; permissions, the clipboard and the content resolver are all taken
     * from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void initAds() {
        Ad.init(app);
    }

    /** The home tab's video button opens the screen. */
    private VideoJxActivity openFromHome() {
        MainActivity main = start(MainActivity.class);
        click(main, R.id.home_btn_videojx);
        return start(VideoJxActivity.class, nextStarted(main));
    }

    /**
     * Types the text and taps parse, then returns the latest toast. Only a refusal that happens at
     * once shows up here; asynchronous results must be awaited by the caller.
     */
    private String parse(VideoJxActivity screen, String pasted) {
        ((TextView) screen.findViewById(R.id.input_url)).setText(pasted);
        click(screen, R.id.jx_btn);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aSharedLinkIsParsedPlayedCopiedSavedAndShared() throws Exception {
        logIn("fay");
        VideoJxActivity screen = openFromHome();
        click(screen, R.id.home_cjwt_text);
        assertEquals(base + "wap/problem", nextStarted(screen).getStringExtra("data"));
        click(screen, R.id.layout_jc);
        assertEquals(base + "wap/jiaocheng", nextStarted(screen).getStringExtra("data"));

        // The link sits inside surrounding words, so the screen must pick the URL out of the
        // pasted text; the server answers that link with video_1.mp4.
        parse(screen, "看看这个 https://v.share.example/8fKq2Lm/ 复制打开");
        waitFor(() -> screen.findViewById(R.id.layout_video).getVisibility() == View.VISIBLE);
        String video = base + "video_1.mp4";
        assertEquals(video, shadowOf((VideoView) screen.findViewById(R.id.vv_layout)).getVideoURIString());
        // A successful parse clears the input, whereas a failed one keeps it, as the second test
        // shows.
        assertEquals("", ((TextView) screen.findViewById(R.id.input_url)).getText().toString());

        click(screen, R.id.page_btn_copy);
        waitFor(() -> "视频链接已复制到剪切板".equals(ShadowToast.getTextOfLatestToast()));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(video, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Storage permissions are granted only here, just before the download button is tapped.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(screen, R.id.page_btn_down);
        waitFor(() -> "下载完成,已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        // The gallery lists the videos of MediaStore.
        ContentResolver resolver = app.getContentResolver();
        // Exactly one video row must exist: saved under Movies, with IS_PENDING 0 so galleries
        // list it, and with content equal to the served file byte for byte.
        try (Cursor found = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            assertEquals(1, found.getCount());
            found.moveToFirst();
            // Slashes are stripped so that "Movies" and "Movies/" both match.
            assertEquals("Movies", found.getString(1).replace("/", ""));
            assertEquals(0, found.getInt(2));
            try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, found.getLong(0)))) {
                assertArrayEquals(Files.readAllBytes(Paths.get("stubs/api/files/video_1.mp4")), in.readAllBytes());
            }
        }

        // WeChat itself is the host app: what the app hands its API is the message it would send.
        List<Object> sent = new ArrayList<>();
        // The proxy records the argument of sendReq and returns true for it; any other call
        // returns false.
        MainActivity.api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> method.getName().equals("sendReq") && sent.add(args[0]));
        click(screen, R.id.page_btn_share);
        waitFor(() -> !sent.isEmpty());
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(base + "dwonload.php", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // Either of two titles is accepted.
        assertTrue(req.message.title.equals("壹品购") || req.message.title.equals("看视频领金币"));
    }

    @Test
    public void anEmptyOrUnknownLinkIsRefused() throws Exception {
        logIn("fay");
        VideoJxActivity screen = openFromHome();
        // An empty input is refused at once with a toast.
        assertEquals("解析地址不能为空", parse(screen, ""));
        parse(screen, "https://v.share.example/unknown/");
        // An unknown link fails asynchronously; the input keeps its text and the video layout
        // stays GONE.
        waitFor(() -> "解析失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("https://v.share.example/unknown/", ((TextView) screen.findViewById(R.id.input_url)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_video).getVisibility());
    }
}
