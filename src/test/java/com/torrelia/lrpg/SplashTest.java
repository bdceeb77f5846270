/*
 * Checks SplashActivity: it shows an ad in its container, reports the start to the server, hands
 * over to MainActivity after a few seconds and finishes. One path zooms the ad out into the main
 * screen. Ad ids are static fields on Ad, so a test that blanks them changes every later test;
 * restoreIds puts back the values captured when the class was built. Timing is driven by idle, so
 * the asserts depend on the splash's delays staying within the idled spans.
 */
package com.torrelia.lrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.torrelia.lrpg.ad.Ad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 2: the splash screen, its start report, its hand-over to the main screen. */
public class SplashTest extends AppTestBase {
    /**
     * Captured per test instance, before any test changes them.
     */
    private final String gdtKp = Ad.gdt_kp, gdtKpv = Ad.gdt_kpv, csjKp = Ad.csj_kp;

    @Before
    public void initAds() {
        Ad.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void restoreIds() {
        Ad.gdt_kp = gdtKp;
        Ad.gdt_kpv = gdtKpv;
        Ad.csj_kp = csjKp;
    }

    @Test
    public void splashShowsAnAdReportsTheStartAndOpensMain() throws Exception {
        SplashActivity splash = start(SplashActivity.class);
        idle(1000);
        // After one second the container holds exactly one ad view; three more seconds bring the
        // hand-over.
        assertEquals(1, ((ViewGroup) splash.findViewById(R.id.splash_container)).getChildCount());
        idle(3000);
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The report is sent in the background, so the test waits for its log line mentioning
        // boots before asking the server. The test expects the count to read "2" after this start.
        waitFor(() -> ShadowLog.getLogsForTag("SplashActivity").stream().anyMatch(l -> l.msg.contains("boots")));
        assertEquals("2", post("config/tongji_boot").getJSONObject("data").getString("boots"));
    }

    @Test
    public void zoomedOutAdMovesIntoTheMainScreenAndCloses() {
        Intent toMain = null;
        View ad = null;
        SplashActivity splash = null;
        // The splash picks its GDT zoom-out path at random: start it until it takes that path.
        for (int i = 0; i < 30 && toMain == null; i++) {
            splash = start(SplashActivity.class);
            idle(1000);
            ad = ((ViewGroup) splash.findViewById(R.id.splash_container)).getChildAt(0);
            idle(3000);
            Intent next = nextStarted(splash);
            // The zoom-out path is marked by the extra iszoomOut set to "ok".
            if ("ok".equals(next.getStringExtra("iszoomOut"))) {
                toMain = next;
            }
        }
        assertNotNull(toMain);
        MainActivity main = start(MainActivity.class, toMain);
        idle(1000);
        // The same ad view must now sit in the main screen's content view, shrunk to 0.3 of its
        // size.
        assertSame(main.findViewById(android.R.id.content), ad.getParent());
        assertEquals(0.3f, ad.getScaleX(), 0.01f);
        idle(3000);
        // Three seconds later the ad is removed from its parent.
        assertNull(ad.getParent());
        // The splash has handed over already: the closed ad opens no second main screen.
        assertNull(nextStarted(splash));
    }

    @Test
    public void withNoAdAnywhereTheSplashStillOpensMain() {
        // Blank ids mean no ad source is available; the splash must still hand over within 1.5 s,
        // without the zoom-out extra.
        Ad.gdt_kp = "";
        Ad.gdt_kpv = "";
        Ad.csj_kp = "";
        SplashActivity splash = start(SplashActivity.class);
        idle(1500);
        Intent next = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getStringExtra("iszoomOut"));
    }
}
