/*
 * Starts DramaDrawActivity with an explicit Intent carrying dramaId and checks its feed, tabs and
 * banner. Also checks that 剧场 here opens DramaHomeActivity and that a recreation keeps one feed
 * fragment. Leaving takes two backs less than 3 s apart, and only then does the close callback
 * fire.
 */
package io.dcloud.uniplugin.drama;

import static io.dcloud.uniplugin.drama.PageViews.find;
import static io.dcloud.uniplugin.drama.PageViews.root;
import static io.dcloud.uniplugin.drama.PageViews.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.albedex.host.AppDriver;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** DramaDrawActivity started by an explicit Intent. */
@RunWith(RobolectricTestRunner.class)
public class DramaDrawActivityTest {

    @Test
    public void feedWithTabsAndBannerLeavesOnTwoBacksWithin3s() {
        AppDriver app = new AppDriver().boot();
        app.callModule("DramaModule", "setDramaDrawCloseListener", new JSONObject());
        app.start(DramaDrawActivity.class.getName(), Collections.singletonMap("dramaId:long", 1002));
        DramaDrawActivity page = app.find(DramaDrawActivity.class);
        assertSame(page, app.top());
        assertTrue(shows(root(page), "长安夜雨\n第1集 · 古装"));
        assertNotNull(find(root(page), ChannelTabsView.class));
        // No token is stored, so the overlay holds no red packet.
        assertNull(find(root(page), RedPacketCountdownView.class));
        // The banner sits below the feed.
        ViewGroup column = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The banner is the last child of the page's top-level column.
        View banner = column.getChildAt(column.getChildCount() - 1);
        assertTrue(shows(banner, "广告") && shows(banner, "890000013"));

        // Unlike on the container page, tapping 剧场 here opens a separate activity.
        app.tap("剧场");
        assertTrue(app.top() instanceof DramaHomeActivity);
        app.back();
        assertSame(page, app.top());
        app.recreate(); // a rotation: the page stays open, with one feed
        page = app.find(DramaDrawActivity.class);
        // One fragment after recreation means the feed was not added a second time.
        assertEquals(1, page.getSupportFragmentManager().getFragments().size());

        // Backs 3100 ms apart each only arm the exit, so the page stays open and nothing is
        // reported.
        app.advance(3100);
        app.back();
        app.advance(3100);
        app.back();
        assertSame(page, app.top());
        assertTrue(app.all("DramaModule.setDramaDrawCloseListener").isEmpty());
        // A back 2000 ms after the previous one falls within 3 s and closes the page.
        app.advance(2000);
        app.back();
        assertTrue(app.top() instanceof PandoraEntry);
        assertEquals(1, app.all("DramaModule.setDramaDrawCloseListener").size());
    }
}
