/*
 * Tests the category screen and the item detail screen under Robolectric, with the ad module set
 * up before each test. Screens are reached as a user reaches them: a click on one activity records
 * an intent, and that intent starts the next activity. openFirstHomeItem does this for the detail
 * screen. Lists are read with HomeTest's row helpers, which skip ad slots. The checks cover
 * paging, a tab's late results, the timed coin reward, handing the item to a shopping app, and a
 * share request caught by a proxy placed around the static MainActivity.api.
 */
package com.torrelia.lrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.torrelia.lrpg.ad.Ad;
import com.torrelia.lrpg.utils.Cache;
import com.youth.banner.Banner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 8 and 9: the category screen and the item detail screen. */
public class GoodsTest extends AppTestBase {

    @Before
    public void initAds() {
        // Sets up ads before each test so the ad slots between goods can load.
        Ad.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void categoriesShowTabsAndPageThroughACategory() throws Exception {
        MainActivity main = start(MainActivity.class);
        click(main, R.id.home_btn_zy_cat);
        // The category screen is started from the intent that the home screen's category button
        // recorded.
        ProCatActivity cat = start(ProCatActivity.class, nextStarted(main));
        LinearLayout tabs = cat.findViewById(R.id.pro_cat_box);
        LinearLayout list = cat.findViewById(R.id.pro_cat_list);
        // The first page of a category holds six goods, and the tab strip holds three tabs.
        waitFor(() -> HomeTest.titles(list).size() == 6);
        assertEquals(3, tabs.getChildCount());
        assertEquals("数码", ((TextView) tabs.getChildAt(1).findViewById(R.id.cat_name)).getText().toString());
        assertEquals("夏季新款碎花连衣裙 中长款 收腰显瘦", HomeTest.titles(list).get(0));

        idle(100);
        // Dragging to the end loads the next page, which adds three goods for nine in all.
        HomeTest.dragToBottom(cat.findViewById(R.id.home_scrollview));
        waitFor(() -> HomeTest.titles(list).size() == 9);
        assertEquals("一次性口罩 50只 三层防护", HomeTest.titles(list).get(8));

        // Choosing the second tab replaces the list with that tab's first six goods.
        tabs.getChildAt(1).findViewById(R.id.cat_box).performClick();
        waitFor(() -> HomeTest.titles(list).size() == 6 && HomeTest.titles(list).get(0).startsWith("无线蓝牙耳机"));
        HomeTest.rows(list).get(0).findViewById(R.id.pro_detail).performClick();
        Intent detail = nextStarted(cat);
        assertEquals(ProDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The tapped row's item id is passed on as the proId extra.
        assertEquals("600101", detail.getStringExtra("proId"));

        // A tab's goods that arrive after another tab was chosen stay out of its list.
        tabs.getChildAt(0).findViewById(R.id.cat_box).performClick();
        // The first tab's request is left in flight for half a second before the third tab is
        // chosen. The wait needs the third tab's goods at the top, so a late result from the first
        // tab fails it.
        Thread.sleep(500);
        tabs.getChildAt(2).findViewById(R.id.cat_box).performClick();
        waitFor(() -> HomeTest.titles(list).size() == 6 && HomeTest.titles(list).get(0).startsWith("不锈钢保温杯 500ml"));
    }

    @Test
    public void detailShowsTheItemAndPaysCoinsAfterSixteenSeconds() throws Exception {
        // A logged-in user is needed for the coin reward checked below.
        logIn("detail@example.com");
        ProDetailActivity detail = openFirstHomeItem();
        assertEquals("到手价:￥59.90", text(detail, R.id.pro_price1));
        assertEquals("￥129.00", text(detail, R.id.pro_price0));
        assertEquals("专属平台优惠券:￥20", text(detail, R.id.pro_coupon));
        assertEquals("已售:1.53万", text(detail, R.id.pro_volume));
        assertEquals("花间小铺", text(detail, R.id.pro_shop));
        assertEquals(3, ((Banner<?, ?>) detail.findViewById(R.id.pro_img)).getRealCount());
        WebView page = detail.findViewById(R.id.pro_imgbox);
        // The description area loads the item's page from the server base, using the item id.
        assertEquals(base + "wap/tbdetail?id=600100", shadowOf(page).getLastLoadedUrl());

        // After 15 seconds no coins have been paid. After 1.1 seconds more, 16.1 in all, they are
        // paid, so the reward time falls between the two.
        idle(15000);
        assertEquals("0", account("detail@example.com").optString("jinbi"));
        idle(1100);
        assertEquals("商品详情", text(detail, R.id.page_title));
        // The server's coin count and the toast both arrive asynchronously, so the test waits for
        // each one.
        waitFor(() -> "5".equals(account("detail@example.com").optString("jinbi")));
        waitFor(() -> "恭喜获得5金币".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void buyHandsTheItemToTaobao() throws Exception {
        ProDetailActivity detail = openFirstHomeItem();
        // The item's coupon link, built from the server base; the buy button hands this link on.
        String coupon = base + "wap/tbdetail?id=600100";
        // While the package is not installed, the app only shows a toast and starts nothing.
        click(detail, R.id.btn_buy);
        assertEquals("还没有安装淘宝", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(detail));

        // Once a bare package entry is installed, the app opens the link with ACTION_VIEW and aims
        // it at that package.
        PackageInfo taobao = new PackageInfo();
        taobao.packageName = "com.taobao.taobao";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(taobao);
        click(detail, R.id.btn_buy);
        Intent web = nextStarted(detail);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("com.taobao.taobao", web.getPackage());
        assertEquals(coupon, web.getDataString());

        // Setting the tbInit cache entry to 1 changes the link's scheme from http to the app's own
        // scheme and keeps the rest of the link.
        new Cache(detail).put("tbInit", "1");
        click(detail, R.id.btn_buy);
        Intent app = nextStarted(detail);
        assertEquals("com.taobao.taobao", app.getPackage());
        assertEquals(coupon.replace("http://", "taobao://"), app.getDataString());
    }

    @Test
    public void sharesToWeChatButPaysNoCoinsWithoutLogin() throws Exception {
        ProDetailActivity detail = openFirstHomeItem();
        // The real API is kept so the proxy can forward every call to it.
        IWXAPI real = MainActivity.api;
        // A thread-safe list, because waitFor reads it while the proxy may add to it.
        List<BaseReq> sent = new CopyOnWriteArrayList<>();
        // The dynamic proxy replaces MainActivity.api. It records each sendReq argument, then
        // passes every call, sendReq included, on to the real object.
        MainActivity.api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                    }
                    return method.invoke(real, args);
                });
        click(detail, R.id.btn_share);
        waitFor(() -> !sent.isEmpty());
        // The first request captured is a share to a chat session. It carries the title,
        // description, download page and a thumbnail.
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("壹品购", req.message.title);
        assertEquals("轻轻松松赚金币", req.message.description);
        assertEquals(base + "dwonload.php", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertNotNull(req.message.thumbData);

        // No login is stored, so once the 16-second wait passes the reward is refused with a
        // toast.
        idle(16100);
        assertEquals("您还没有登陆,不能领取金币", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the detail screen as a tap on the home list's first item does. */
    private ProDetailActivity openFirstHomeItem() throws Exception {
        MainActivity main = start(MainActivity.class);
        LinearLayout list = main.findViewById(R.id.home_pro_list);
        // Waits until the home list holds any goods before tapping the first row.
        waitFor(() -> !HomeTest.titles(list).isEmpty());
        HomeTest.rows(list).get(0).findViewById(R.id.pro_detail).performClick();
        ProDetailActivity detail = start(ProDetailActivity.class, nextStarted(main));
        // Waits for the detail title, which loads after the screen starts.
        waitFor(() -> text(detail, R.id.pro_title).startsWith("夏季新款碎花连衣裙"));
        return detail;
    }
}
