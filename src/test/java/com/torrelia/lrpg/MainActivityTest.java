/*
 * Checks MainActivity's four tabs, how it loads the stored login into its static loginInfo and api
 * fields, and the pages opened from the search box and from screen on and off broadcasts. It also
 * checks that tabs re-read the cache each time they are shown, and that re-creation keeps a single
 * fragment per tab. assertTab checks the fragment manager and the static currentFragment index
 * together, so the visible fragment and the recorded index must agree.
 */
package com.torrelia.lrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torrelia.lrpg.ad.Ad;
import com.torrelia.lrpg.utils.Cache;
import com.torrelia.lrpg.utils.UIUtils;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 3: the main screen's tabs, its stored login, and the pages it opens. */
public class MainActivityTest extends AppTestBase {

    @Before
    public void initAds() {
        Ad.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void tabsShowTheFourScreensWithTheStoredLogin() throws Exception {
        // logIn leaves a stored login. The statics are cleared next, so the asserts prove that
        // starting MainActivity refills them from that stored login.
        String stored = logIn("tabs@example.com").toString();
        MainActivity.loginInfo = null;
        MainActivity.api = null;
        MainActivity main = start(MainActivity.class);
        assertEquals(stored, MainActivity.loginInfo);
        assertNotNull(MainActivity.api);
        // Tab indexes follow the menu: home 0, exchange 1, red packets 2, me 3.
        assertTab(main, 0, FragmentHomeActivity.class);
        click(main, R.id.menu_duihuan);
        assertTab(main, 1, FragmentDuihuanActivity.class);
        click(main, R.id.menu_share);
        assertTab(main, 2, FragmentShareActivity.class);
        click(main, R.id.menu_user);
        assertTab(main, 3, FragmentUserActivity.class);
        click(main, R.id.menu_home);
        assertTab(main, 0, FragmentHomeActivity.class);
    }

    @Test
    public void meTabWithoutLoginOpensTheLoginScreen() {
        MainActivity main = start(MainActivity.class);
        click(main, R.id.menu_user);
        // Without a login, the me tab opens the login screen and finishes the main screen rather
        // than showing the me tab.
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void searchAndScreenEventsOpenTheirPages() {
        MainActivity main = start(MainActivity.class);
        click(main, R.id.main_search);
        assertEquals(ProSearchActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        // The broadcast goes through the activity's context; idle(10) lets the receiver run before
        // the started intent is read.
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(10);
        Intent lock = nextStarted(main);
        assertEquals(LockPageActivity.class.getName(), lock.getComponent().getClassName());
        // The lock page must be started with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        main.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(10);
        assertEquals(UnlockPageActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void aTabShownAgainShowsWhatTheStoredLoginNowHolds() throws Exception {
        JSONObject user = logIn("again@example.com");
        MainActivity main = start(MainActivity.class);
        // Each tab is shown once first, so the later clicks show tabs that already exist rather
        // than creating them.
        click(main, R.id.menu_user);
        click(main, R.id.menu_duihuan);
        click(main, R.id.menu_share);
        Cache cache = new Cache(main);
        String hour = cache.get("hbData", "");
        // Gives the stored packets an hour of 99, which can never equal a two-digit clock hour,
        // and gives the stored login new coin and balance values.
        cache.put("hbData", new JSONObject(hour).put("time", "99").toString());
        cache.put("loginInfo", user.put("jinbi", "2500").put("balance", "0.25").toString());

        click(main, R.id.menu_user);
        assertEquals("2500", text(main, R.id.user_jinbi));
        // The balance is shown with the yuan suffix appended.
        assertEquals("0.25元", text(main, R.id.user_balance));
        click(main, R.id.menu_duihuan);
        assertEquals("2500", text(main, R.id.duihuan_txt_jinbi));
        click(main, R.id.menu_share);
        // The test expects hbData to hold exactly the string the tab stored first, not the copy
        // with hour 99.
        assertEquals(hour, cache.get("hbData", ""));
    }

    @Test
    public void reCreationKeepsOneOfEachTabAndTheOneOnShow() throws Exception {
        logIn("again@example.com");
        // An ActivityController is used instead of start so the activity can be re-created
        // mid-test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        click(controller.get(), R.id.menu_user);
        idle(100);
        click(controller.get(), R.id.menu_duihuan);
        // Re-created while the exchange list is on its way: its late answer reaches a gone tab.
        controller.recreate();
        MainActivity main = controller.get();
        assertTab(main, 1, FragmentDuihuanActivity.class);
        // Home, me and exchange are the three tabs shown so far; re-creation must not add
        // duplicates.
        assertEquals(3, main.getSupportFragmentManager().getFragments().size());
        ViewGroup list = main.findViewById(R.id.duihuan_pro_list);
        waitFor(() -> list.getChildCount() > 1);
        // The wait for the list is followed by a further idle, so the old tab's late answer has
        // time to arrive before the tab switch.
        idle(1000);
        click(main, R.id.menu_home);
        assertTab(main, 0, FragmentHomeActivity.class);
        assertEquals(3, main.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void aTabButtonMadeInCodeGivesItsIconTheDefaultSize() {
        MyRadioButton button = new MyRadioButton(RuntimeEnvironment.getApplication());
        button.setCompoundDrawables(null, new ColorDrawable(Color.RED), null, null);
        // Measuring is what makes the button size its top drawable; the test expects a width of 25
        // dp.
        button.measure(0, 0);
        assertEquals(UIUtils.dp2px(25), button.getCompoundDrawables()[1].getBounds().width());
    }

    /**
     * Fails if more than one fragment is visible, then checks the visible fragment's class and
     * MainActivity's static currentFragment index.
     */
    private void assertTab(MainActivity main, int index, Class<? extends Fragment> type) {
        Fragment shown = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                assertNull(shown);
                shown = fragment;
            }
        }
        assertEquals(type, shown.getClass());
        assertEquals(index, MainActivity.currentFragment);
    }
}
