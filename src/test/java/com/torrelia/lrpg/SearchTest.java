/*
 * Tests ProSearchActivity after it is opened from MainActivity's search box. A hot word from the
 * box the server fills, or a typed keyword, runs a search that fills the result list. The list is
 * read through HomeTest's titles and rows helpers. An empty keyword is refused before any request,
 * and a search with no hits toasts and leaves the list empty. The loading view shows only while a
 * request is running.
 */
package com.torrelia.lrpg;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrelia.lrpg.ad.Ad;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Job 10: the search screen, opened from the main screen's search box. */
public class SearchTest extends AppTestBase {

    @Before
    public void initAds() {
        Ad.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void hotWordsAndKeywordsFindItems() throws Exception {
        ProSearchActivity search = openSearch();
        ViewGroup hot = search.findViewById(R.id.pro_search_hot_box);
        LinearLayout list = search.findViewById(R.id.pro_search_result);
        // Waits for five entries, since the hot box is filled from an answer that comes later.
        waitFor(() -> hot.getChildCount() == 5);
        TextView word = hot.getChildAt(1).findViewById(R.id.hot_word);
        assertEquals("耳机", word.getText().toString());
        // Tapping a hot word copies it into the keyword field and runs the search.
        word.performClick();
        waitFor(() -> HomeTest.titles(list).size() == 2);
        assertEquals("耳机", ((TextView) search.findViewById(R.id.pro_search_keyword)).getText().toString());
        assertEquals(Arrays.asList("无线蓝牙耳机 半入耳式 超长续航", "降噪头戴式耳机 有线无线双模"), HomeTest.titles(list));

        ((EditText) search.findViewById(R.id.pro_search_keyword)).setText("保温");
        click(search, R.id.pro_search_btn);
        // The list still holds the previous two rows, so the wait also checks the second title to
        // know the new results have arrived.
        waitFor(() -> HomeTest.titles(list).size() == 2 && HomeTest.titles(list).get(1).startsWith("保温饭盒"));
        assertEquals(View.GONE, search.findViewById(R.id.pro_search_loading).getVisibility());
        // A row's detail view opens ProDetailActivity with the item's id in the proId extra.
        HomeTest.rows(list).get(1).findViewById(R.id.pro_detail).performClick();
        Intent detail = nextStarted(search);
        assertEquals(ProDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("600129", detail.getStringExtra("proId"));
    }

    @Test
    public void anEmptyKeywordIsRefusedAndAMissTold() throws Exception {
        ProSearchActivity search = openSearch();
        LinearLayout list = search.findViewById(R.id.pro_search_result);
        View loading = search.findViewById(R.id.pro_search_loading);
        // The empty keyword is refused during the click, so the toast is already there and loading
        // never shows.
        click(search, R.id.pro_search_btn);
        assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, loading.getVisibility());

        ((EditText) search.findViewById(R.id.pro_search_keyword)).setText("潜水艇");
        click(search, R.id.pro_search_btn);
        // Loading becomes visible at once and is hidden again after the no-result toast.
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitFor(() -> "没有找到相关商品".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(0, list.getChildCount());
    }

    /**
     * Opens search through the intent the main screen started.
     */
    private ProSearchActivity openSearch() {
        MainActivity main = start(MainActivity.class);
        click(main, R.id.main_search);
        return start(ProSearchActivity.class, nextStarted(main));
    }
}
