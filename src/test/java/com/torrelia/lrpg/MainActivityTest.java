package com.torrelia.lrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.torrelia.lrpg.ad.Ad;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 3: the main screen's tabs, its stored login, and the pages it opens. */
public class MainActivityTest extends AppTestBase {

    @Before
    public void initAds() {
        Ad.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void tabsShowTheFourScreensWithTheStoredLogin() throws Exception {
        String stored = logIn("tabs@example.com").toString();
        MainActivity.loginInfo = null;
        MainActivity.api = null;
        MainActivity main = start(MainActivity.class);
        assertEquals(stored, MainActivity.loginInfo);
        assertNotNull(MainActivity.api);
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
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void searchAndScreenEventsOpenTheirPages() {
        MainActivity main = start(MainActivity.class);
        click(main, R.id.main_search);
        assertEquals(ProSearchActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(10);
        Intent lock = nextStarted(main);
        assertEquals(LockPageActivity.class.getName(), lock.getComponent().getClassName());
        assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        main.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(10);
        assertEquals(UnlockPageActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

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
