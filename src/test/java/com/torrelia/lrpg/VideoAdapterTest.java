/*
 * Hosts a VideoAdapter in a RecyclerView inside a plain activity and lets layout run. It then
 * checks the first item's title, person label and height, and the item count. Finally it rebinds
 * the first item and checks that the person label is not prefixed twice.
 */
package com.torrelia.lrpg;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torrelia.lrpg.utils.UIUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

/** Job 22: the full-screen video list on its item layout. */
public class VideoAdapterTest extends AppTestBase {

    @Test
    public void itemsShowTheirTitleOnAFullScreenItem() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        // With no item animator, notifyItemChanged rebinds the same holder in place, which is what
        // the second check needs.
        list.setItemAnimator(null);
        host.setContentView(list);
        // The last argument, 60, is taken off the window height: the item's vv_box must be
        // UIUtils.winHeight() - 60 tall.
        VideoAdapter adapter = new VideoAdapter(host, new ArrayList<>(Arrays.asList(
                new VideoItemData("海边日落", base + "v1.mp4"),
                new VideoItemData("山间小路", base + "v2.mp4"))), R.layout.item_video, 60);
        list.setAdapter(adapter);
        idle(100);

        View item = list.getChildAt(0);
        assertEquals("海边日落", ((TextView) item.findViewById(R.id.vv_title)).getText().toString());
        assertEquals("@视频达人", ((TextView) item.findViewById(R.id.vv_person)).getText().toString());
        assertEquals(UIUtils.winHeight() - 60, item.findViewById(R.id.vv_box).getHeight());
        assertEquals(2, adapter.getItemCount());

        // The same holder bound again keeps a single "@".
        adapter.notifyItemChanged(0);
        // Idling lets the rebind run before the label is read again.
        idle(100);
        assertEquals("@视频达人", ((TextView) list.getChildAt(0).findViewById(R.id.vv_person)).getText().toString());
    }
}
