/*
 * Runs the red packet countdown view against a red packet server that is started before each test
 * and stopped after it. The driver's clock is advanced to drive coin growth, progress reports and
 * the ad cool-down. The server's copy of the task is read back through DramaRedPackApi.startTask
 * with the test token. The manager singleton is cleared by reflection before each boot, so no
 * progress carries over between tests.
 */
package io.dcloud.uniplugin.drama;

import static io.dcloud.uniplugin.drama.PageViews.find;
import static io.dcloud.uniplugin.drama.PageViews.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.albedex.host.AppDriver;
import com.albedex.host.AppStart;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.uniplugin.drama.redpack.DramaRedPackApi;
import io.dcloud.uniplugin.drama.redpack.DramaRedPackManager;
import io.dcloud.uniplugin.drama.redpack.RedPackTask;

import java.lang.reflect.Field;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.redpack.RedPackServer;

/** The red packet task against the red packet server. robolectric.properties instruments the drama
 *  package, so the view's System.currentTimeMillis (cool-down, debounce) follows the app's clock. */
@RunWith(RobolectricTestRunner.class)
public class RedPackTaskTest {
    /**
     * The token openDraw passes to openDramaDraw and task() uses to find the same task on the
     * server.
     */
    private static final String TOKEN = "tok-redpack-0001";
    private RedPackServer server;
    private AppDriver app;
    private DramaRedPackManager manager;

    @Before
    public void setUp() throws Exception {
        // Started before the app boots and stopped in tearDown.
        server = AppStart.redpackServer(0);
        // The manager singleton outlives a test's Application: start each test with a new one.
        Field instance = DramaRedPackManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // With the static field nulled, the next getInstance call builds a new manager.
        instance.set(null, null);
        app = new AppDriver().boot();
        // Taken after boot, so it is the manager built for this test's app.
        manager = DramaRedPackManager.Companion.getInstance(app.top());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void feedRedPacketRunsTheTaskToTheClaim() {
        openDraw();
        // At 4.9 s the view already shows 40 coins while the server still holds progress 0.
        app.advance(4_900); // the coins grow every second, the first report comes at 5 s
        assertTrue(shows("40金币"));
        assertEquals(0, task().getCurrentProgress(), 0);
        app.advance(200);
        // 80 * 5 / 30 = 13.33…: the 5 s report carries the part of 80 that matches 5 of 30
        // seconds.
        assertEquals(80 * 5 / 30.0, task().getCurrentProgress(), 1e-9);
        app.advance(24_900); // the 30 s report carries 80 %
        RedPackTask t = task();
        assertEquals("STAGE_2", t.getCurrentStage());
        assertEquals(80, t.getCurrentProgress(), 0);
        assertEquals(240, t.getAccumulatedCoins());
        assertTrue(manager.isInStageTwo() && shows("240金币"));

        // In stage two, a tap on the earned label plays the reward video. Progress moves from 80
        // to 90, coins from 240 to 270, and a 15 s cool-down starts.
        app.tap("已赚"); // the reward video plays, watch-ad adds 10
        assertEquals("进度已增加！15秒后可再次观看广告", ShadowToast.getTextOfLatestToast());
        assertEquals(90, task().getCurrentProgress(), 0);
        assertTrue(shows("270金币"));
        app.advance(10_000);
        // Ten seconds into the 15 s cool-down, the tap is refused with 5 s left and progress stays
        // at 90.
        app.tap("已赚");
        assertEquals("请等待 5秒 后再观看广告", ShadowToast.getTextOfLatestToast());
        assertEquals(90, task().getCurrentProgress(), 0);
        app.advance(5_000);
        // After the full 15 s the next watch takes progress from 90 to 100, completing the task on
        // the server and in the manager.
        app.tap("已赚");
        assertTrue(task().isCompleted() && manager.isCompleted());
        assertEquals("恭喜完成任务！", ShadowToast.getTextOfLatestToast());

        // A tap on the completed task claims the 300 coins, and the manager starts over at STAGE_1
        // with 0 progress.
        app.tap("已赚");
        assertEquals("恭喜获得 300 金币！", ShadowToast.getTextOfLatestToast());
        assertEquals("STAGE_1", manager.getCurrentStage());
        assertEquals(0, manager.getCurrentProgress(), 0);
    }

    @Test
    public void stageTurnsTwoOnTheServersEightyAndClaimWaitsForCompletion() {
        openDraw();
        // The manager's 80 is not yet the server's, so a tap now raises no toast and the server
        // task stays in STAGE_1.
        app.advance(29_500); // 80 % here, the server still has the 25 s report
        assertEquals(80, manager.getCurrentProgress(), 0);
        int toasts = ShadowToast.shownToastCount();
        app.tap("已赚");
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("STAGE_1", task().getCurrentStage());
        // The 30 s report moves the manager into stage two.
        app.advance(500);
        assertTrue(manager.isInStageTwo());

        // Starts as true so that a callback answering false shows up; settle lets the claim
        // request complete first.
        boolean[] claimed = {true};
        manager.claimRedPack((ok, coins) -> {
            claimed[0] = ok;
            return Unit.INSTANCE;
        });
        app.settle();
        // A claim before completion fails and leaves the task in progress, still in stage two.
        assertFalse(claimed[0]);
        assertTrue(manager.isInStageTwo());
        assertEquals("IN_PROGRESS", task().getStatus());
    }

    @Test
    public void redPacketShowsOnlyWithAStoredToken() {
        JSONObject player = JSONObject.parseObject("{\"dramaId\": 1001}");
        // Without a token, neither the draw page nor a later player shows the view, and startTask
        // answers false.
        app.callModule("DramaModule", "openDramaDraw", new JSONObject());
        assertNull(find(root(app.top()), RedPacketCountdownView.class));
        app.callModule("DramaModule", "openDramaPlayer", player);
        assertTrue(app.top() instanceof DramaPlayerActivity);
        assertNull(find(root(app.top()), RedPacketCountdownView.class));
        boolean[] started = {true};
        manager.startTask((ok, t) -> {
            started[0] = ok;
            return Unit.INSTANCE;
        });
        app.settle();
        assertFalse(started[0]);

        // Once a token has been given, the player carries the view too.
        openDraw();
        app.callModule("DramaModule", "openDramaPlayer", player);
        assertNotNull(find(root(app.top()), RedPacketCountdownView.class));
    }

    private void openDraw() {
        app.callModule("DramaModule", "openDramaDraw", JSONObject.parseObject("{\"token\": \"" + TOKEN + "\"}"));
        assertNotNull(find(root(app.top()), RedPacketCountdownView.class));
    }

    /** The task as the server holds it now (start answers the token's open task). */
    private RedPackTask task() {
        // The one-element array lets the callback hand the task out, and settle lets that callback
        // run before the array is read.
        RedPackTask[] seen = new RedPackTask[1];
        DramaRedPackApi.INSTANCE.startTask(TOKEN, (ok, t) -> {
            seen[0] = t;
            return Unit.INSTANCE;
        });
        app.settle();
        return seen[0];
    }

    /**
     * Exact-text match on the top activity's shown views, unlike the AppDriver overload of
     * PageViews.shows, which matches a part.
     */
    private boolean shows(String text) {
        return PageViews.shows(root(app.top()), text);
    }
}
