/*
 * These tests drive the ad entry points of Ad, Gdt and Csj against a Robolectric activity and move
 * the main looper forward with idle, collecting the codes each callback receives. A shown splash
 * or video reports 1 and then 3, and a request with nothing to show reports 0. Several tests blank
 * Ad's static placement ids to force one network to have nothing, and the @After method puts the
 * ids back.
 */
package com.torrelia.lrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

import com.qq.e.ads.nativ.NativeExpressADView;
import com.torrelia.lrpg.ad.Ad;
import com.torrelia.lrpg.ad.Csj;
import com.torrelia.lrpg.ad.Gdt;
import com.torrelia.lrpg.utils.Cache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 21 (each kind of ad through ad.Ad), then the "onlycsj" rule and the GDT-to-CSJ fallback. */
public class AdTest extends AppTestBase {
    /**
     * JUnit builds a new instance for each test, so these fields capture the ids before that test
     * changes them.
     */
    private final String gdtKp = Ad.gdt_kp, gdtVd = Ad.gdt_vd, gdtVdm = Ad.gdt_vdm, csjKp = Ad.csj_kp;
    private final String gdtCp = Ad.gdt_cp, csjCp = Ad.csj_cp;
    private Activity host;
    private LinearLayout box;

    @Before
    public void setUpHost() {
        Ad.init(RuntimeEnvironment.getApplication());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        box = new LinearLayout(host);
        host.setContentView(box);
    }

    @After
    public void restoreIds() {
        Ad.gdt_kp = gdtKp;
        Ad.gdt_vd = gdtVd;
        Ad.gdt_vdm = gdtVdm;
        Ad.csj_kp = csjKp;
        Ad.gdt_cp = gdtCp;
        Ad.csj_cp = csjCp;
    }

    @Test
    public void eachKindOfAdReachesTheScreen() {
        List<Integer> splash = new ArrayList<>();
        // The splash is placed into box, so the child count shows whether it is on screen.
        Ad.ad_splash(host, host, box, (code, view) -> splash.add(code));
        idle(1000);
        assertEquals(1, box.getChildCount());
        // At 1000 + 3000 ms of looper time the splash has closed: its last code is 3 and box is
        // empty again.
        idle(3000);
        assertEquals(3, (int) splash.get(splash.size() - 1));
        assertEquals(0, box.getChildCount());

        assertEquals(Arrays.asList(1, 3), video(false));
        assertEquals(Arrays.asList(1, 3), video(true));
        assertNotNull(nativeAd(false));
        assertNotNull(nativeAd(true));

        Ad.ad_interstitial(host, host, 300, 0, (code, view) -> { });
        idle(500);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        List<Object> unified = new ArrayList<>();
        Gdt.getInstance().loadNativeUnifiedAd("YOUR_GDT_POS_ID", host, host, (code, data) -> unified.add(data.getTitle()));
        idle(500);
        assertEquals(Arrays.asList("广告"), unified);
    }

    @Test
    public void onlycsjInTheManifestSendsEveryAdToCsj() {
        start(SplashActivity.class);
        assertFalse(new Cache(host).haskey("onlycsj"));
        boolean gdtSeen = false;
        // The loop stops at the first GDT view; up to 24 loads are allowed because not every load
        // is expected to come from GDT.
        for (int i = 0; i < 24 && !gdtSeen; i++) {
            gdtSeen = nativeAd(false) instanceof NativeExpressADView;
        }
        assertTrue("GDT never served while onlycsj is \"no\"", gdtSeen);

        // The meta-data is changed on the shadow package info, and SplashActivity is started again
        // so that it copies the new value into Cache.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo("com.torrelia.lrpg")
                .applicationInfo.metaData.putString("onlycsj", "yes");
        start(SplashActivity.class);
        assertEquals("yes", new Cache(host).get("onlycsj", ""));
        for (int i = 0; i < 16; i++) {
            // Clearing the field before each load means assertSame proves that this load's view
            // came from Csj.
            Csj.ntAdView = null;
            View ad = nativeAd(false);
            assertNotNull(ad);
            assertSame(Csj.ntAdView, ad);
        }
    }

    @Test
    public void gdtWithoutAnAdFallsBackToCsj() {
        Ad.gdt_kp = "";
        Ad.gdt_vd = "";
        Ad.gdt_vdm = "";
        // With the GDT ids empty, each round must still show an ad, so every ad here comes through
        // the CSJ path.
        for (int i = 0; i < 8; i++) {
            List<Integer> splash = new ArrayList<>();
            Ad.ad_splash(host, host, box, (code, view) -> splash.add(code));
            idle(700);
            assertEquals(Arrays.asList(1), splash);
            assertEquals(1, box.getChildCount());
            assertEquals(Arrays.asList(1, 3), video(false));
            assertEquals(Arrays.asList(1, 3), video(true));
            // The splash gets its 3 during the two video runs, which add 2 × 2300 ms to the 700 ms
            // already run.
            assertEquals(Arrays.asList(1, 3), splash);
        }
    }

    @Test
    public void gdtSplashReportsItsAdShown() {
        // CSJ has no splash ad here, so only the GDT path shows one: run until it is taken.
        Ad.csj_kp = "";
        List<Integer> codes = new ArrayList<>();
        // A first code of 0 means no splash was shown, so the round is retried, up to 24 times of
        // 4000 ms each.
        for (int i = 0; i < 24 && (codes.isEmpty() || codes.get(0) == 0); i++) {
            codes.clear();
            Ad.ad_splash(host, host, box, (code, view) -> codes.add(code));
            idle(4000);
        }
        assertEquals(Arrays.asList(1, 3), codes);
    }

    @Test
    public void interstitialReportsShownOrNoAd() {
        List<Integer> codes = new ArrayList<>();
        Ad.ad_interstitial(host, host, 300, 0, (code, view) -> codes.add(code));
        idle(500);
        // The first call uses the real ids and reports 1; with both ids empty, the second call
        // must report 0.
        Ad.gdt_cp = "";
        Ad.csj_cp = "";
        Ad.ad_interstitial(host, host, 300, 0, (code, view) -> codes.add(code));
        idle(500);
        assertEquals(Arrays.asList(1, 0), codes);
    }

    @Test
    public void secondGdtNativeLoaderReportsNoAd() {
        List<Integer> codes = new ArrayList<>();
        // An empty placement id gives this loader nothing to load, so its only code is 0.
        Gdt.getInstance().loadNativeAd2("", host, 300, 0, (code, view) -> codes.add(code));
        idle(500);
        assertEquals(Arrays.asList(0), codes);
    }

    @Test
    public void overlappingCsjVideoLoadsEachPlayTheirOwnAd() {
        List<Integer> first = new ArrayList<>(), second = new ArrayList<>();
        // Both loads start before the looper runs, so the test fails if one load takes over the
        // other's callback.
        Csj.getInstance().loadJiliVideoAd(Ad.csj_vd, host, host, (code, view) -> first.add(code));
        Csj.getInstance().loadJiliVideoAd(Ad.csj_vd, host, host, (code, view) -> second.add(code));
        idle(2500);
        assertEquals(Arrays.asList(1, 3), first);
        assertEquals(Arrays.asList(1, 3), second);
    }

    /** Plays a rewarded video of the first or second kind; answers the codes the caller got. */
    private List<Integer> video(boolean second) {
        List<Integer> codes = new ArrayList<>();
        if (second) {
            Ad.ad_jili_video2(host, host, (code, view) -> codes.add(code));
        } else {
            Ad.ad_jili_video(host, host, (code, view) -> codes.add(code));
        }
        // After 800 ms the player dialog must be showing, and after another 1500 ms it must be
        // closed.
        idle(800);
        Dialog player = ShadowDialog.getLatestDialog();
        assertTrue(player.isShowing());
        idle(1500);
        assertFalse(player.isShowing());
        return codes;
    }

    private View nativeAd(boolean second) {
        View[] shown = new View[1];
        if (second) {
            // The view is kept only when the code is 1, so a load with nothing to show returns
            // null.
            Ad.ad_native2(host, host, 300, 0, (code, view) -> shown[0] = code == 1 ? view : null);
        } else {
            Ad.ad_native(host, host, 300, 0, (code, view) -> shown[0] = code == 1 ? view : null);
        }
        idle(500);
        return shown[0];
    }
}
