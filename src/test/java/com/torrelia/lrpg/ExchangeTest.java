/*
 * Runs the exchange tab of MainActivity and the OrderActivity it opens under Robolectric, using
 * the server helpers this class inherits (logIn, post, account, base). userWithBalance prepares a
 * user on the server and stores that account as the app's login. openTab starts MainActivity once
 * and keeps it in the main and list fields, so row and openOrder only work after openTab has run.
 * The tests then check view text, the intents that were started, toasts, and the account and stock
 * the server holds afterwards.
 */
package com.torrelia.lrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrelia.lrpg.ad.Ad;
import com.torrelia.lrpg.utils.Cache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11 and 12: the exchange tab, and an order placed from it. */
public class ExchangeTest extends AppTestBase {
    /**
     * The main screen. It is null until the first openTab call, and later calls reuse it;
     * openOrder reads the next started intent from it.
     */
    private MainActivity main;
    /**
     * The exchange tab's goods list, looked up when main starts. row scans its children, so it
     * must be set before row is called.
     */
    private LinearLayout list;

    @Before
    public void initAds() {
        // Sets up the ad module before each test and before any activity starts, because the lists
        // can hold ad rows.
        Ad.init(RuntimeEnvironment.getApplication());
    }

    /** Registers, earns coins, withdraws yuan of them into the balance and stores the user as the app's login. */
    private String userWithBalance(String account, String coins, String yuan) throws Exception {
        // These server steps run in order: register and log in, add coins, then withdraw part of
        // them into the balance. The account read afterwards therefore holds both results.
        String id = logIn(account).getString("id");
        post("member/jinbiadd", "user_id", id, "jinbi", coins);
        post("member/tx", "user_id", id, "amount", yuan);
        // The fresh server account goes into both places the app reads a login from: the Cache
        // entry and the static MainActivity.loginInfo.
        String user = account(account).toString();
        new Cache(RuntimeEnvironment.getApplication()).put("loginInfo", user);
        MainActivity.loginInfo = user;
        return id;
    }

    /** Opens the exchange tab on the main screen (it shows the real goods first), then the chosen list. */
    private void openTab(boolean virtual) throws Exception {
        // Only the first call starts MainActivity and switches to the exchange tab; later calls
        // keep the same screen and list.
        if (main == null) {
            main = start(MainActivity.class);
            main.findViewById(R.id.menu_duihuan).performClick();
            list = main.findViewById(R.id.duihuan_pro_list);
            // The tab opens on the real goods, so the test waits until a known real item is shown.
            waitFor(() -> row("不锈钢保温杯 350ml") != null);
        }
        if (virtual) {
            // The list is switched only when virtual goods are asked for. The wait needs the
            // virtual item present and the real one gone, so a list that still holds the old goods
            // does not pass.
            click(main, R.id.duihuan_btn_menu_xuni);
            waitFor(() -> row("话费充值 1元") != null && row("不锈钢保温杯 350ml") == null);
        }
    }

    /** The goods row with this title (the list also holds ad rows). */
    private View row(String title) {
        // Checks every child for an exact pro_title match. Ad rows have no pro_title view and are
        // skipped by the null check. Returns null when nothing matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.pro_title);
            if (view != null && view.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps a goods row and starts the order screen it asks for. */
    private OrderActivity openOrder(String title) {
        // Throws a NullPointerException if the title is not in the list, because row returns null
        // then.
        row(title).findViewById(R.id.pro_detail).performClick();
        // The intent that the tap asked the main screen to start is used to launch OrderActivity
        // itself.
        return start(OrderActivity.class, nextStarted(main));
    }

    private void fillAddress(OrderActivity order, String name, String phone, String address) {
        // The address button opens a popup, and the form is taken from the latest popup window the
        // app showed.
        click(order, R.id.order_edit_address);
        View form = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((TextView) form.findViewById(R.id.order_username)).setText(name);
        ((TextView) form.findViewById(R.id.order_phone)).setText(phone);
        ((TextView) form.findViewById(R.id.order_address)).setText(address);
        // Submitting the form copies the fields onto the order screen, as the sh_name check later
        // shows.
        form.findViewById(R.id.btn_address_submit).performClick();
    }

    private String submit(OrderActivity order) {
        // Each failed check reports through a toast, so this returns the text of the newest toast.
        click(order, R.id.duihuan_btn_ordersave);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void exchangeTabShowsCoinsBalanceNoticeRuleAndBothLists() throws Exception {
        // Earning 5000 coins and withdrawing 3 leaves 2000 coins and 3.00 in the balance. That is
        // 1000 coins per unit, the rate the notice text below states.
        userWithBalance("ann", "5000", "3");
        openTab(false);
        View page = main.findViewById(R.id.main_fragment);
        assertEquals("2000", text(page, R.id.duihuan_txt_jinbi));
        assertEquals("￥3.00元", text(page, R.id.duihuan_txt_balance));
        assertEquals("消耗余额:￥5.00", text(row("不锈钢保温杯 350ml"), R.id.pro_price));
        assertEquals("库存:20", text(row("不锈钢保温杯 350ml"), R.id.pro_kc));
        // The tab asks for page 1 only: all eight real goods are on it.
        assertNotNull(row("充电宝 10000毫安"));
        // The notice line arrives from the server on its own, so the test waits for it instead of
        // reading it at once.
        waitFor(() -> text(page, R.id.duihuan_txt_notify).equals("金币满1000可兑换1元余额，余额可兑换好物"));

        click(main, R.id.duihuan_btn_rule);
        View rule = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The rule text is read from the latest popup window, which the rule button opened.
        assertTrue(text(rule, R.id.duihuan_rule).startsWith("1. 余额由金币提现获得"));

        openTab(true);
        // The intent for the virtual item names OrderActivity. It carries the item id as proId and
        // the whole item as JSON in proInfo.
        row("话费充值 1元").findViewById(R.id.pro_detail).performClick();
        Intent order = nextStarted(main);
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("9", order.getStringExtra("proId"));
        assertEquals("话费充值 1元", new JSONObject(order.getStringExtra("proInfo")).getString("title"));
    }

    @Test
    public void theFirstTabsLateAnswerStaysOutOfTheOtherTab() throws Exception {
        // openTab is not used here, so the virtual list is chosen while the request for the real
        // list is still in flight.
        main = start(MainActivity.class);
        main.findViewById(R.id.menu_duihuan).performClick();
        list = main.findViewById(R.id.duihuan_pro_list);
        click(main, R.id.duihuan_btn_menu_xuni);
        // This gives the real goods request time to answer after the switch. The check below shows
        // that the late answer was dropped.
        Thread.sleep(1000);
        waitFor(() -> row("话费充值 1元") != null);
        assertNull(row("不锈钢保温杯 350ml"));
    }

    @Test
    public void anOrderTakesStockAndBalanceOnTheServerAndOpensTheExchangeLog() throws Exception {
        // The balance starts at 10 here and the cup costs 5.00, so 5.00 is left after one order.
        String id = userWithBalance("bob", "11000", "10");
        openTab(false);
        OrderActivity order = openOrder("不锈钢保温杯 350ml");
        fillAddress(order, "张三", "13800000000", "北京市海淀区1号");
        assertEquals("张三", ((TextView) order.findViewById(R.id.sh_name)).getText().toString());

        // A second tap while the order is on its way redeems nothing more.
        tap(order.findViewById(R.id.duihuan_btn_ordersave));
        idle(10);
        tap(order.findViewById(R.id.duihuan_btn_ordersave));
        waitFor(() -> shadowOf(order).peekNextStartedActivity() != null);
        Thread.sleep(1000);   // time for a second order to reach the server, were one sent
        // A successful order opens the user's exchange log page, passed in the data extra, and
        // finishes the order screen.
        Intent log = nextStarted(order);
        assertEquals(WebpageActivity.class.getName(), log.getComponent().getClassName());
        assertEquals(base + "wap/orderlog?user_id=" + id, log.getStringExtra("data"));
        assertTrue(order.isFinishing());
        // The app's own stored login also shows the new balance, not only the server.
        assertEquals("5.00", new JSONObject(MainActivity.loginInfo).getString("balance"));

        JSONObject user = account("bob");
        assertEquals("5.00", user.getString("balance"));
        assertEquals("北京市海淀区1号", user.getString("shr_address"));
        // The first real item's stock reads 19, one less than the 20 the tab showed earlier, so
        // exactly one order was placed.
        JSONObject first = post("duihuan/shiwu?page_no=1").getJSONObject("data").getJSONArray("list").getJSONObject(0);
        assertEquals("19", first.getString("kc"));
    }

    @Test
    public void orderChecksLoginNamePhoneAddressStockAndBalanceInThatOrder() throws Exception {
        // No login is stored yet, so the login check fails first, even for an item with no stock.
        openTab(true);
        OrderActivity order = openOrder("读书会员 周卡");   // out of stock
        assertEquals("您还没有登陆或登陆过期,请重新登陆", submit(order));

        // From here on a login exists. Each submit fills in one more field, so each toast names
        // the next check in turn.
        userWithBalance("cid", "1500", "0.5");
        order = openOrder("读书会员 周卡");
        assertEquals("请填写收货人姓名", submit(order));
        fillAddress(order, "李四", "", "");
        assertEquals("请填写收货人手机号", submit(order));
        fillAddress(order, "李四", "13900000000", "");
        assertEquals("请填写收货人地址", submit(order));
        fillAddress(order, "李四", "13900000000", "上海市1号");
        // With every field filled, the stock check is the one that fails for this item.
        assertEquals("礼品库存不足", submit(order));

        order = openOrder("话费充值 1元");
        fillAddress(order, "李四", "13900000000", "上海市1号");
        // A balance of 0.5 is too small. The toast shows it, no page opens, and the server balance
        // stays 0.50.
        assertEquals("余额不足:0.5", submit(order));
        idle(1000);
        assertNull(nextStarted(order));
        assertEquals("0.50", account("cid").getString("balance"));

        // A stored login without a balance has none to spend.
        JSONObject noBalance = account("cid");
        // When the stored login has no balance key, the order screen counts the balance as 0.0, as
        // the toast shows.
        noBalance.remove("balance");
        new Cache(RuntimeEnvironment.getApplication()).put("loginInfo", noBalance.toString());
        order = openOrder("话费充值 1元");
        fillAddress(order, "李四", "13900000000", "上海市1号");
        assertEquals("余额不足:0.0", submit(order));
    }

    /** A finger's tap, which a disabled button ignores. */
    private static void tap(View view) {
        // Down and up share one timestamp. Each event is recycled after dispatch because obtain
        // takes events from a pool.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
