/*
 * Opens openDramaDraw through the host and walks its container page: the feed opened at the
 * requested drama, the 推荐 / 剧场 channel switch, and a player opened from the theatre grid. Back
 * first returns from the theatre to the feed. The page then closes on two backs, and at that point
 * the close callback fires once.
 */
package io.dcloud.uniplugin.drama;

import static io.dcloud.uniplugin.drama.PageViews.find;
import static io.dcloud.uniplugin.drama.PageViews.root;
import static io.dcloud.uniplugin.drama.PageViews.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.albedex.host.AppDriver;
import com.albedex.host.AppStart;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntry;
import io.dcloud.uniplugin.drama.utils.TokenUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.redpack.RedPackServer;

/** openDramaDraw's page, its 推荐 / 剧场 channels and its close callback. */
@RunWith(RobolectricTestRunner.class)
public class DramaContainerTest {
    private RedPackServer server;

    /** The stored token gives the player opened from the theatre a red packet: its calls reach the stand-in. */
    @Before
    public void startServer() throws Exception {
        // A server is started fresh for each test and stopped in stopServer, so none outlives its
        // test.
        server = AppStart.redpackServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void openDramaDrawShowsFeedAndTheatreAndFiresCloseOnce() {
        AppDriver app = new AppDriver().boot();
        app.callModule("DramaModule", "setDramaDrawCloseListener", new JSONObject());
        JSONObject options = new JSONObject();
        options.put("token", "tk-18");
        options.put("dramaId", 1003);
        options.put("drawChannelType", 1);
        // hideLikeButton removes the 点赞 control from the feed, which is checked below.
        options.put("hideLikeButton", true);
        options.put("enableRedPacket", false);
        app.callModule("DramaModule", "openDramaDraw", options);

        assertEquals(0, ((JSONObject) app.last("DramaModule.openDramaDraw")).getIntValue("code"));
        DramaContainerActivity page = app.find(DramaContainerActivity.class);
        assertSame(page, app.top());
        // The token option is stored where TokenUtils reads it for this page.
        assertEquals("tk-18", TokenUtils.INSTANCE.getToken(page));
        // The feed starts at the drama asked for, with the style options and the overlay's tabs.
        assertTrue(shows(root(page), "甜蜜合约\n第1集 · 甜宠"));
        assertFalse(shows(root(page), "点赞"));
        assertNotNull(find(root(page), ChannelTabsView.class));

        // Switching to 剧场 sets channel 1 and drops the tab overlay; the grid of 12 dramas appears
        // after 100 ms.
        app.tap("剧场");
        assertEquals(1, page.getCurrentChannel());
        assertNull(find(root(page), ChannelTabsView.class));
        app.advance(100);
        RecyclerView grid = find(root(page), RecyclerView.class);
        assertEquals(12, grid.getAdapter().getItemCount());
        // Tapping a title opens a player for that drama's id, and back returns to this page.
        app.tap("星河下的约定");
        assertTrue(app.top() instanceof DramaPlayerActivity);
        assertEquals(1001L, app.top().getIntent().getLongExtra("dramaId", 0));
        app.back();
        assertSame(page, app.top());

        // Back on the theatre channel returns to the feed and its tabs instead of closing the
        // page, and the close callback has not fired yet.
        app.back();
        assertEquals(0, page.getCurrentChannel());
        assertNotNull(find(root(page), ChannelTabsView.class));
        assertTrue(app.all("DramaModule.setDramaDrawCloseListener").isEmpty());
        // After 3100 ms, the first of the next two backs only arms the exit. The second, right
        // after it, closes the page and fires the close callback once.
        app.advance(3100);
        app.back();
        app.back();
        assertTrue(app.top() instanceof PandoraEntry);
        assertEquals(1, app.all("DramaModule.setDramaDrawCloseListener").size());
    }

    @Test
    public void aRecreatedPageKeepsItsFeedAndTheatre() {
        AppDriver app = new AppDriver().boot();
        app.callModule("DramaModule", "setDramaDrawCloseListener", new JSONObject());
        app.callModule("DramaModule", "openDramaDraw", JSONObject.parseObject("{\"dramaId\": 1003}"));
        // Recreating the page must not count as closing it, and both channels still work
        // afterwards.
        app.recreate();
        assertTrue(app.all("DramaModule.setDramaDrawCloseListener").isEmpty());
        DramaContainerActivity page = app.find(DramaContainerActivity.class);
        assertTrue(shows(root(page), "甜蜜合约\n第1集 · 甜宠"));
        app.tap("剧场");
        app.advance(100);
        assertEquals(12, find(root(page), RecyclerView.class).getAdapter().getItemCount());
    }
}
