/*
 * Tests TixianActivity opened from the me tab. userWithCoins logs eve in, adds coins on the server
 * and stores the fresh account as the cached login, which the screen reads for its balance. The
 * tests then check the amount buttons, the submit button's state, and that a withdrawal changes
 * the server account and MainActivity.loginInfo only when the request gets through.
 */
package com.torrelia.lrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrelia.lrpg.ad.Ad;
import com.torrelia.lrpg.utils.Cache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Job 15: withdrawing coins into the balance, the amounts offered, and a request that cannot get through. */
public class WithdrawTest extends AppTestBase {

    @Before
    public void initAds() {
        Ad.init(RuntimeEnvironment.getApplication());
    }

    /** A logged-in user holding these coins, as the app stores it. */
    private String userWithCoins(String coins) throws Exception {
        // The cached login is replaced after the coins are added so the screen sees the new total;
        // the server id is returned.
        String id = logIn("eve").getString("id");
        post("member/jinbiadd", "user_id", id, "jinbi", coins);
        String user = account("eve").toString();
        new Cache(RuntimeEnvironment.getApplication()).put("loginInfo", user);
        return id;
    }

    /** The me tab's withdraw button opens the screen. */
    private TixianActivity openWithdraw() {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.menu_user).performClick();
        click(main, R.id.user_btn_tx);
        return start(TixianActivity.class, nextStarted(main));
    }

    /**
     * The screen shows either the submit button or the disabled one; submitting is possible only
     * when submit is visible and the disabled button is gone.
     */
    private static boolean canSubmit(TixianActivity screen) {
        return screen.findViewById(R.id.btn_tx_submit).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.btn_tx_disable).getVisibility() == View.GONE;
    }

    @Test
    public void withdrawingMovesCoinsIntoTheBalanceOnTheServer() throws Exception {
        userWithCoins("1600");
        TixianActivity screen = openWithdraw();
        // 1600 coins show as ￥1.60, at 1000 coins per yuan.
        assertEquals("￥1.60", ((TextView) screen.findViewById(R.id.tixian_balance)).getText().toString());

        click(screen, R.id.btn_tx_submit);
        // The first amount, 0.50 yuan, is preselected. Withdrawing it leaves ￥1.10 on screen,
        // while the server holds 1100 coins and a balance of 0.50.
        waitFor(() -> "提现成功,已转入余额0.50元".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("￥1.10", ((TextView) screen.findViewById(R.id.tixian_balance)).getText().toString());
        JSONObject user = account("eve");
        assertEquals("0.50", user.getString("balance"));
        assertEquals("1100", user.getString("jinbi"));
        assertEquals("0.50", new JSONObject(MainActivity.loginInfo).getString("balance"));
    }

    @Test
    public void onlyAmountsBelowTheCoinsWorthCanBeTaken() throws Exception {
        userWithCoins("1000");
        TixianActivity screen = openWithdraw();
        ViewGroup options = screen.findViewById(R.id.layout_txbtn_list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView amount = options.getChildAt(i).findViewById(R.id.btn_amount);
            shown.add(amount.getVisibility() == View.VISIBLE ? amount.getText().toString() : "");
        }
        // Six option slots are read; an amount view that is not visible is recorded as "". With
        // 1000 coins worth 1.00 yuan, only 0.5 lies below that worth, so 1.0 and 100.0 disable
        // submit.
        assertEquals(List.of("0.5元", "1.0元", "100.0元", "200.0元", "300.0元", ""), shown);

        assertTrue(canSubmit(screen));            // 0.5 of 1.00 yuan, chosen first
        options.getChildAt(1).performClick();             // 1.0: not more than the coins are worth
        assertFalse(canSubmit(screen));
        options.getChildAt(2).performClick();
        assertFalse(canSubmit(screen));
        options.getChildAt(0).performClick();
        assertTrue(canSubmit(screen));

        // A stored user without the coins' worth has nothing to take.
        JSONObject user = account("eve");
        // Without "jbtocny" in the cached user, the screen shows ￥0 and keeps submit disabled; it
        // is started afresh so it reads the new cache.
        user.remove("jbtocny");
        new Cache(RuntimeEnvironment.getApplication()).put("loginInfo", user.toString());
        screen = start(TixianActivity.class);
        assertEquals("￥0", ((TextView) screen.findViewById(R.id.tixian_balance)).getText().toString());
        assertFalse(canSubmit(screen));
    }

    @Test
    public void aRequestThatCannotReachTheServerSaysSoAndChangesNothing() throws Exception {
        userWithCoins("1600");
        TixianActivity screen = openWithdraw();
        // A port is bound and released at once, so nothing listens on it when the app connects.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Pointing lrpg.apiUrl at the closed port after the screen opens makes the withdraw
        // request fail to connect, as the toast checks.
        System.setProperty("lrpg.apiUrl", "http://127.0.0.1:" + closedPort + "/");

        click(screen, R.id.btn_tx_submit);
        waitFor(() -> "网络请求失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, both the displayed balance and the server balance are unchanged.
        assertEquals("￥1.60", ((TextView) screen.findViewById(R.id.tixian_balance)).getText().toString());
        assertEquals("0.00", account("eve").getString("balance"));
    }
}
