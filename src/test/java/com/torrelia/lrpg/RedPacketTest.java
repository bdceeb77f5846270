/*
 * Checks the red-packet tab: 18 packets per hour, opening one to add coins to the account on the
 * server and in MainActivity.loginInfo, doubling through the video button, and today's count. The
 * hbData cache entry holds day, hour and a packet list with a status for each packet. todayCb and
 * todayCbs hold the count's day and value. Tests seed these keys before openTab, then read the
 * result from the list rows, the popup and the count view. Packets are reused only when both day
 * and hour match the current time; the count is kept only when its day matches.
 */
package com.torrelia.lrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrelia.lrpg.ad.Ad;
import com.torrelia.lrpg.utils.Cache;
import com.torrelia.lrpg.utils.UIUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 13: the red-packet tab, its hourly packets and today's count. */
public class RedPacketTest extends AppTestBase {
    /**
     * Uses the application context, so the seeded keys are those the tab reads.
     */
    private final Cache cache = new Cache(RuntimeEnvironment.getApplication());
    private MainActivity main;

    @Before
    public void initAds() {
        Ad.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Also keeps main, because count() reads the count view from it.
     */
    private ViewGroup openTab() {
        main = start(MainActivity.class);
        main.findViewById(R.id.menu_share).performClick();
        return main.findViewById(R.id.layout_chb_list);
    }

    /** Taps packet i and the open button on the popup that follows. */
    private void openPacket(ViewGroup packets, int i) {
        packets.getChildAt(i).findViewById(R.id.chb_item_icon).performClick();
        // The detail that follows is another popup, so popup() is called again after this tap.
        popup().findViewById(R.id.hb_open_icon).performClick();
    }

    /**
     * Reads the most recent popup only, so callers must call it again after each step that opens
     * one.
     */
    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private String count() {
        return ((TextView) main.findViewById(R.id.chb_today_hbcount)).getText().toString();
    }

    private static boolean claimed(ViewGroup packets, int i) {
        // A packet counts as opened when its row shows the opened icon.
        return packets.getChildAt(i).findViewById(R.id.chb_item_iconed).getVisibility() == View.VISIBLE;
    }

    private long serverCoins() throws Exception {
        return account("dan").getLong("jinbi");
    }

    /** Stores the packets of the given day and hour, the first `claimed` of them opened, as the tab keeps them. */
    private void storePackets(String day, int hour, int claimed) throws Exception {
        // Marks packets with index below claimed as opened, for example claimed 2 gives status "1"
        // for packets 0 and 1 and "0" for the rest; every packet has isad "1".
        JSONArray list = new JSONArray();
        for (int i = 0; i < 18; i++) {
            list.put(new JSONObject().put("status", i < claimed ? "1" : "0").put("isad", "1"));
        }
        cache.put("hbData", new JSONObject().put("day", day).put("time", String.valueOf(hour)).put("list", list).toString());
    }

    @Test
    public void openingAPacketAddsCoinsAndCountsItAndTheVideoDoublesThem() throws Exception {
        logIn("dan");
        ViewGroup packets = openTab();
        // A fresh hour brings 18 packets and a count of 0.
        assertEquals(18, packets.getChildCount());
        assertEquals("0", count());

        openPacket(packets, 0);
        waitFor(() -> claimed(packets, 0));
        assertEquals("1", count());
        View detail = popup();
        // The amount shown in the detail popup must equal dan's whole balance on the server and
        // the coins in MainActivity.loginInfo.
        long packet = Long.parseLong(text(detail, R.id.hb_detail_jinbi));
        assertEquals(packet, serverCoins());
        assertEquals(String.valueOf(packet), new JSONObject(MainActivity.loginInfo).getString("jinbi"));

        detail.findViewById(R.id.hb_detail_btn_fanbei).performClick();
        // The continue button appearing marks the end of doubling; after that, both the popup and
        // the server show twice the amount.
        waitFor(() -> detail.findViewById(R.id.hb_detail_btn_continue).getVisibility() == View.VISIBLE);
        assertEquals(String.valueOf(2 * packet), text(detail, R.id.hb_detail_jinbi));
        assertEquals(2 * packet, serverCoins());
    }

    @Test
    public void aDetailClosedByATapOutsidePlaysNoVideoAndDoublesNothing() throws Exception {
        logIn("dan");
        ViewGroup packets = openTab();
        openPacket(packets, 0);
        waitFor(() -> claimed(packets, 0));
        long packet = serverCoins();
        // Dismissing the popup stands for a tap outside it. The test then runs the looper 20 s
        // ahead, waits one real second for background work and idles again, so any late doubling
        // would have been applied before the check.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        idle(20000);
        Thread.sleep(1000);
        idle(1000);
        assertEquals(packet, serverCoins());
    }

    @Test
    public void packetsOfThisHourAndTodaysCountAreKeptAndAddedTo() throws Exception {
        logIn("dan");
        // Seeds this hour's packets with two already opened and a count of 5 for today.
        storePackets(UIUtils.getTime("ymd"), Integer.parseInt(UIUtils.getTime("h")), 2);
        cache.put("todayCb", UIUtils.getTime("ymd"));
        cache.put("todayCbs", "5");
        ViewGroup packets = openTab();
        assertEquals("5", count());
        // Index 1 is opened and index 2 is not, so the stored statuses were applied.
        assertTrue(claimed(packets, 1));
        assertFalse(claimed(packets, 2));

        openPacket(packets, 2);
        waitFor(() -> claimed(packets, 2));
        // Opening another packet adds to the stored count of 5, giving 6.
        assertEquals("6", count());
    }

    @Test
    public void anotherHourBringsFreshPacketsAndAnotherDayRestartsTheCount() throws Exception {
        // Adds one to the hour modulo 24 so it always differs from now, for example 23 becomes 0.
        // The count's day is a past day, so the count restarts at 0.
        storePackets(UIUtils.getTime("ymd"), (Integer.parseInt(UIUtils.getTime("h")) + 1) % 24, 18);
        cache.put("todayCb", "20000101");
        cache.put("todayCbs", "7");
        ViewGroup packets = openTab();
        assertEquals("0", count());
        for (int i = 0; i < 18; i++) {
            assertFalse(claimed(packets, i));
        }
    }

    @Test
    public void thisHourOfAnotherDayBringsFreshPackets() throws Exception {
        // The hour matches but the day does not, which is still enough to replace every packet.
        storePackets("20000101", Integer.parseInt(UIUtils.getTime("h")), 18);
        ViewGroup packets = openTab();
        for (int i = 0; i < 18; i++) {
            assertFalse(claimed(packets, i));
        }
    }

    @Test
    public void openingAPacketLoggedOutOnlySaysSo() throws Exception {
        ViewGroup packets = openTab();
        openPacket(packets, 0);
        // Logged out, opening a packet only toasts. The following idle gives any late result time
        // to appear before the checks that nothing changed.
        waitFor(() -> "您还没有登陆".equals(ShadowToast.getTextOfLatestToast()));
        idle(1000);
        assertFalse(claimed(packets, 0));
        assertEquals("0", count());
    }
}
