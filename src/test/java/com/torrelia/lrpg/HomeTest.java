/*
 * Tests the home tab of MainActivity under Robolectric: its goods list and paging, the buttons
 * that switch lists, the shortcut buttons and the rewarded video. titles, rows and dragToBottom
 * are static so GoodsTest can use them as well. install fakes an installed app that has a launcher
 * activity, so a shortcut button can find it. One test points the app's API base at a local HTTP
 * server through the lrpg.apiUrl system property, to control what the list receives.
 */
package com.torrelia.lrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrelia.lrpg.ad.Ad;
import com.torrelia.lrpg.utils.Cache;
import com.sun.net.httpserver.HttpServer;
import com.youth.banner.Banner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Jobs 6 and 7: the home tab's goods lists and its shortcuts. */
public class HomeTest extends AppTestBase {

    @Before
    public void initAds() {
        // Sets up ads before each test so the ad slots between goods can load.
        Ad.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void listsPageAtTheBottomAndOpenAnItem() throws Exception {
        MainActivity main = start(MainActivity.class);
        LinearLayout list = main.findViewById(R.id.home_pro_list);
        // The first page holds six goods, and the banner above the list holds three slides.
        waitFor(() -> titles(list).size() == 6);
        assertEquals("夏季新款碎花连衣裙 中长款 收腰显瘦", titles(list).get(0));
        Banner<?, ?> banner = main.findViewById(R.id.main_banner);
        assertEquals(3, banner.getRealCount());
        assertEquals("限时秒杀，速速抢购", ((TextView) main.findViewById(R.id.main_banner_title)).getText().toString());

        idle(100);
        // Dragging to the end asks for the next page and shows a loading toast right away.
        dragToBottom(main.findViewById(R.id.home_scrollview));
        assertEquals("正在加载下一页", ShadowToast.getTextOfLatestToast());
        // Scrolled past the list's own tab bar, the pinned copy at the top shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_pro_list_bar).getVisibility());
        // The second page adds four goods, for ten in all.
        waitFor(() -> titles(list).size() == 10);
        assertEquals("防晒冰丝外套 轻薄透气 防紫外线", titles(list).get(9));

        // This button swaps in another set of goods, starting again at six.
        click(main, R.id.main_btn_zy_xp);
        waitFor(() -> titles(list).size() == 6);
        assertEquals("蓝牙音箱 便携户外 防水低音炮", titles(list).get(0));
        click(main, R.id.home_btn_zy_sh);
        // The wait also checks the first title, because both sets have six goods.
        waitFor(() -> titles(list).size() == 6 && titles(list).get(0).startsWith("家用洗衣凝珠"));
        TextView volume = rows(list).get(0).findViewById(R.id.pro_volume);
        assertEquals("已售:6.02万", volume.getText().toString());

        // Tapping the second row passes its id and the whole item as JSON; the price in proInfo
        // reads 35.80.
        rows(list).get(1).findViewById(R.id.pro_detail).performClick();
        Intent detail = nextStarted(main);
        assertEquals(ProDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("600121", detail.getStringExtra("proId"));
        assertEquals("35.80", new JSONObject(detail.getStringExtra("proInfo")).getString("zk_final_price"));
    }

    @Test
    public void aThumbnailThatHasItsSchemeLoadsAsItIs() throws Exception {
        MainActivity main = start(MainActivity.class);
        LinearLayout list = main.findViewById(R.id.home_pro_list);
        waitFor(() -> titles(list).size() == 6);
        // A server whose list gives the thumbnail with the secure scheme.
        HttpServer secure = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secure.createContext("/", ex -> {
            byte[] body = ("{\"code\":1,\"data\":[{\"item_id\":\"1\",\"title\":\"图\",\"zk_final_price\":\"1.00\","
                    + "\"pict_url\":\"https://img.example/1.png\"}]}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        secure.start();
        // The app's API base is pointed at this server. The one-item list that follows shows the
        // app used it.
        System.setProperty("lrpg.apiUrl", "http://127.0.0.1:" + secure.getAddress().getPort() + "/");
        click(main, R.id.main_btn_zy_xp);
        waitFor(() -> titles(list).size() == 1);
        // The server is stopped once the list has come back.
        secure.stop(0);
        ImageView img = rows(list).get(0).findViewById(R.id.pro_img);
        // Glide keeps its request in this view tag. The request text must show the https link
        // unchanged as the model, with no scheme added in front.
        String request = String.valueOf(img.getTag(R.id.glide_custom_view_target_tag));
        assertTrue(request, request.contains("[model=https://img.example/1.png,"));
    }

    @Test
    public void shortcutsOpenTheShoppingAppsOrSayTheyAreMissing() throws Exception {
        MainActivity main = start(MainActivity.class);
        // With none of the three apps installed, each button only shows a toast and nothing
        // starts.
        click(main, R.id.home_btn_tb);
        assertEquals("还没有安装淘宝", ShadowToast.getTextOfLatestToast());
        click(main, R.id.home_btn_pdd);
        assertEquals("还没有安装拼多多", ShadowToast.getTextOfLatestToast());
        click(main, R.id.home_btn_jd);
        assertEquals("还没有安装京东", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(main));

        int[] buttons = {R.id.home_btn_tb, R.id.home_btn_pdd, R.id.home_btn_jd};
        String[] packages = {"com.taobao.taobao", "com.xunmeng.pinduoduo", "com.jingdong.app.mall"};
        // Each app is installed just before its button is pressed. The started intent must target
        // that package and carry the launcher category.
        for (int i = 0; i < buttons.length; i++) {
            install(packages[i]);
            click(main, buttons[i]);
            Intent open = nextStarted(main);
            assertEquals(packages[i], open.getComponent().getPackageName());
            assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER));
        }

        // The video button opens its screen without a login.
        click(main, R.id.home_btn_videojx);
        assertEquals(VideoJxActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // The five-elements page is for logged-in users only.
        click(main, R.id.home_btn_chawuxing);
        assertEquals("您还没有登陆", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(main));
    }

    @Test
    public void rewardedVideoEarnsCoinsAndTheFiveElementsPageOpens() throws Exception {
        // Logs a user in, so the video reward and the five-elements page are allowed.
        logIn("home@example.com");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.home_btn_zyj);
        // The reward pays 50 coins on the server and then shows a toast. The cached login is
        // updated to the same count.
        waitFor(() -> "50".equals(account("home@example.com").optString("jinbi")));
        waitFor(() -> "恭喜获得50金币".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("50", new JSONObject(new Cache(main).get("loginInfo", "")).getString("jinbi"));

        click(main, R.id.home_btn_chawuxing);
        Intent wxbz = nextStarted(main);
        assertEquals(WxbzActivity.class.getName(), wxbz.getComponent().getClassName());
        // The five-elements page gets its URL in the data extra.
        assertEquals(base + "wap/wuxing", wxbz.getStringExtra("data"));
    }

    /**
     * Returns the title of each item row in list order, read from the row's pro_title.
     */
    static List<String> titles(LinearLayout list) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(list)) {
            titles.add(((TextView) row.findViewById(R.id.pro_title)).getText().toString());
        }
        return titles;
    }

    /** The item rows of a goods list; ad slots may sit between them. */
    static List<View> rows(LinearLayout list) {
        // A child counts as an item row only if it holds a pro_title view; other children, such as
        // ad slots, are skipped.
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.pro_title) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    /** A finger drags the content up until the end shows, then lifts. */
    static void dragToBottom(ScrollView view) {
        // Every event shares the same down time, and each move is stamped 16 ms after the one
        // before.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // The finger starts at mid width, 10 px above the bottom edge, so it lands inside the
        // view.
        float y = view.getHeight() - 10;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves 40 px up per step until the view cannot scroll further down, or until 499 moves
        // have been made, which caps the drag at 19,960 px.
        for (int i = 1; i < 500 && view.canScrollVertically(1); i++) {
            y -= 40;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The lift is stamped 8 seconds after the down, at the last position reached.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 8000, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Makes an app with a launcher entry installed, as the package manager would list it. */
    private static void install(String packageName) throws Exception {
        // installPackage alone gives no launch entry. For a package p, an activity named p.Main is
        // added with a MAIN and LAUNCHER filter, so a lookup for the launch intent finds it.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
    }
}
