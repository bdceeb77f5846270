/*
 * Runs the lock page and unlock page activities under Robolectric, with the ad module set up
 * before each test. System state is set through Robolectric: the battery level, granted
 * permissions and a charging broadcast. One test swaps in the Wallpaper class below for
 * WallpaperManager. The slide-to-unlock gesture is driven by dispatching raw touch events. clock
 * builds the expected time and date text in the page's format, so the check works at any time of
 * day.
 */
package com.torrelia.lrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.torrelia.lrpg.ad.Ad;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;

/** Jobs 18 and 19: the lock page and the unlock page. */
public class LockPagesTest extends AppTestBase {
    /**
     * The test application, set before each test; the tests use it for system services,
     * permissions and broadcasts.
     */
    private Application app;

    @Before
    public void initAds() {
        app = RuntimeEnvironment.getApplication();
        Ad.init(app);
    }

    @Test
    public void lockPageShowsTimeDateBatteryAndCharging() throws Exception {
        // The battery reports 57 percent, which the page must show as its power text.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);

        // The clock is read before and after the page starts, and the page's text must match one
        // of the two readings. A minute that rolls over in between still passes.
        String[] before = clock();
        LockPageActivity lock = start(LockPageActivity.class);
        TextView power = lock.findViewById(R.id.power_text);
        waitFor(() -> power.getText().toString().equals("57%"));
        String[] after = clock();
        String time = ((TextView) lock.findViewById(R.id.page_time)).getText().toString();
        String date = ((TextView) lock.findViewById(R.id.page_date)).getText().toString();
        assertTrue(time, time.equals(before[0]) || time.equals(after[0]));
        assertTrue(date, date.equals(before[1]) || date.equals(after[1]));
        // The wallpaper needs storage access: without it the page asks for it.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(lock).getLastRequestedPermission().requestedPermissions));
        View charging = lock.findViewById(R.id.page_cd);
        // Nothing is charging at first, so the charging view is hidden.
        assertEquals(View.GONE, charging.getVisibility());
        // The charging page comes over an encrypted link only, with no plain parts mixed in.
        WebView web = lock.findViewById(R.id.power_view);
        assertEquals("https://lockscreen.example/cd_ani_1.php", shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        // A broadcast saying the battery is charging on AC power shows the charging view and hides
        // the time and date block.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        waitFor(() -> charging.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, lock.findViewById(R.id.page_datetime).getVisibility());
    }

    @Test
    public void aLockPageThatIsGoneStopsItsClock() throws Exception {
        // setup takes the page through create, start and resume; it is then paused, stopped and
        // destroyed.
        ActivityController<LockPageActivity> controller = Robolectric.buildActivity(LockPageActivity.class).setup();
        LockPageActivity lock = controller.get();
        controller.pause().stop().destroy();
        // 1.2 seconds gives a repeating tick time to post again. After that, no message with what
        // 1 may remain in the page's handler.
        Thread.sleep(1200);
        assertFalse(lock.handler.hasMessages(1));
    }

    @Test
    @Config(shadows = LockPagesTest.Wallpaper.class)
    public void withStorageAccessTheLockPageShowsTheWallpaper() {
        // With storage access granted, the page reads the wallpaper. assertSame checks that the
        // background holds the exact bitmap the Wallpaper class returns.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LockPageActivity lock = start(LockPageActivity.class);
        Drawable background = lock.findViewById(R.id.page_bg).getBackground();
        assertSame(Wallpaper.BITMAP, ((BitmapDrawable) background).getBitmap());
    }

    /**
     * The phone's wallpaper. Robolectric's own WallpaperManager shadow can't load on SDK 35 (its
     * signatures use an API 36 class), so this one stands in its place.
     */
    @Implements(WallpaperManager.class)
    public static class Wallpaper {
        /**
         * One fixed 4 by 8 bitmap is used for every call, so a test can match it by identity.
         */
        static final Bitmap BITMAP = Bitmap.createBitmap(4, 8, Bitmap.Config.ARGB_8888);

        @Implementation
        protected Drawable getDrawable() {
            // Each call wraps the same bitmap in a new drawable.
            return new BitmapDrawable(BITMAP);
        }
    }

    @Test
    public void lockPageShowsASplashThenANativeAdAndSlidesAway() throws Exception {
        LockPageActivity lock = start(LockPageActivity.class);
        ViewGroup splash = lock.findViewById(R.id.page_to_splash);
        ViewGroup nativeAd = lock.findViewById(R.id.show_ad_nt);
        SlideRightViewDragHelper slider = lock.findViewById(R.id.page_to_right);
        // The splash ad shows first while the slider is hidden. When the native ad arrives, the
        // splash hides and the slider shows.
        waitFor(() -> splash.getChildCount() == 1);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.GONE, slider.getVisibility());
        waitFor(() -> nativeAd.getChildCount() == 1);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, slider.getVisibility());

        idle(100);
        // The drag starts at the centre of the slider's first child.
        View handle = slider.getChildAt(0);
        float y = handle.getTop() + handle.getHeight() / 2f;
        float x = handle.getLeft() + handle.getWidth() / 2f;
        assertFalse(lock.isFinishing());
        touch(slider, MotionEvent.ACTION_DOWN, x, y);
        // Moves right in 20 px steps up to the slider's width, then lifts at the right edge; this
        // finishes the page.
        for (float to = x; to < slider.getWidth(); to += 20) {
            touch(slider, MotionEvent.ACTION_MOVE, to, y);
        }
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth(), y);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void unlockPageShowsANativeAdPlaysAVideoAndCloses() throws Exception {
        UnlockPageActivity page = start(UnlockPageActivity.class);
        ViewGroup ad = page.findViewById(R.id.show_ad);
        waitFor(() -> ad.getChildCount() == 1);
        // The video dialog is showing half a second after the tap and has closed 2.5 seconds after
        // it.
        click(page, R.id.btn_ad_video);
        idle(500);
        Dialog video = ShadowDialog.getLatestDialog();
        assertTrue(video.isShowing());
        idle(2000);
        assertFalse(video.isShowing());
        // The close button finishes the page.
        click(page, R.id.btn_colse);
        assertTrue(page.isFinishing());
    }

    /** The lock page's time and date as it writes them, from the phone's clock now. */
    private static String[] clock() {
        Calendar now = Calendar.getInstance();
        // Calendar numbers the days from Sunday as 1, so DAY_OF_WEEK minus 1 indexes the
        // seven-character string. A value of 1 takes the character at index 0.
        String week = "日一二三四五六".substring(now.get(Calendar.DAY_OF_WEEK) - 1, now.get(Calendar.DAY_OF_WEEK));
        // Months count from 0, so one is added: a month field of 2 prints 03. Hours use the
        // 24-hour field with two digits, so 9 hours and 7 minutes print 09:07.
        return new String[]{
                String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)),
                String.format("%02d月%02d日 / 星期%s", now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), week)};
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One event at the current time, recycled after it has been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
