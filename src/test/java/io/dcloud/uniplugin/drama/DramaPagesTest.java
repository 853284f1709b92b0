/*
 * Opens the player, drama home and small-video pages through DramaModule calls and checks their
 * back navigation and the effect of a recreate. Each close listener is set by a module call before
 * its page opens. Its firings are counted through the driver's record of
 * DramaModule.set…CloseListener answers. A recreate must add none, and each close must add exactly
 * one.
 */
package io.dcloud.uniplugin.drama;

import static io.dcloud.uniplugin.drama.PageViews.call;
import static io.dcloud.uniplugin.drama.PageViews.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.albedex.host.AppDriver;

import io.dcloud.PandoraEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player, drama home and small-video pages a page script opens. */
@RunWith(RobolectricTestRunner.class)
public class DramaPagesTest {
    private final AppDriver app = new AppDriver().boot();

    @Test
    public void playerShowsTheEpisodeUnlockingPastTheFreeOnesAndReportsItsClose() {
        // An open without dramaId answers with this message and leaves no player open.
        assertEquals("dramaId不能为空", call(app, "openDramaPlayer", "{index:2}").getString("message"));
        call(app, "setDramaPlayerCloseListener", null);
        assertEquals(0, call(app, "openDramaPlayer", "{dramaId:1001,index:6}").getIntValue("code"));
        app.recreate(); // a rotation: the page stays open, with one player
        // The recreate itself must not count as a close.
        assertTrue(app.all("DramaModule.setDramaPlayerCloseListener").isEmpty());
        DramaPlayerActivity player = (DramaPlayerActivity) app.top();
        // The recreated activity has to reuse its restored fragment rather than add a second
        // player.
        assertEquals(1, player.getSupportFragmentManager().getFragments().size());
        assertTrue(player.getSupportFragmentManager().getFragments().get(0) instanceof DramaPlayerFragment);
        // DramaConfig's 5 free episodes: episode 6 shows only once DefaultDramaUnlockListener unlocked it
        assertEquals(5, player.getIntent().getIntExtra("freeSet", 0));
        // The intent carries the same reward ad id that DramaConfig reads from the settings asset.
        assertEquals("890000011", player.getIntent().getStringExtra("rewardAdId"));
        assertTrue(shows(app, "第6集 / 共60集"));
        // Episode 7 is also past the five free ones, yet the tap shows it without a further step.
        app.tap("下一集");
        assertTrue(shows(app, "第7集 / 共60集"));
        app.back();
        assertTrue(app.top() instanceof PandoraEntry);
        // Back from the player returns to the page and records exactly one close.
        assertEquals(1, app.all("DramaModule.setDramaPlayerCloseListener").size());
    }

    @Test
    public void dramaHomeOpensATappedDramaAndBackClosesItBeforeThePage() {
        assertEquals(0, call(app, "openDramaHome", "{}").getIntValue("code"));
        Activity home = app.top();
        assertTrue(home instanceof DramaHomeActivity);
        app.recreate();
        home = app.top();
        // After recreation the home still holds a single fragment.
        assertEquals(1, ((DramaHomeActivity) home).getSupportFragmentManager().getFragments().size());
        app.tap("长安夜雨");
        assertTrue(shows(app, "第1集 / 共80集"));
        // The first back only closes the drama opened from the list: the same home activity stays
        // on top with its list shown again.
        app.back();
        assertSame(home, app.top());
        assertFalse(shows(app, "第1集 / 共80集"));
        assertTrue(shows(app, "剑歌行"));
        // The second back closes the home itself.
        app.back();
        assertTrue(app.top() instanceof PandoraEntry);
    }

    @Test
    public void videoDrawLeavesByItsCloseControlOrBackFiringTheListenerOncePerClose() {
        // The listener is set before each open, so each close can be matched to one recorded
        // answer.
        call(app, "setVideoCloseListener", null);
        assertEquals(0, call(app, "openVideoDraw", null).getIntValue("code"));
        assertTrue(app.top() instanceof VideoDrawActivity);
        assertTrue(shows(app, "清晨的海边骑行"));
        // The close control leaves the page just as back does.
        app.tap("×");
        assertTrue(app.top() instanceof PandoraEntry);
        assertEquals(1, app.all("DramaModule.setVideoCloseListener").size());
        call(app, "setVideoCloseListener", null);
        call(app, "openVideoDraw", null);
        app.recreate();
        // Recreating the second video page keeps the count at the first close.
        assertEquals(1, app.all("DramaModule.setVideoCloseListener").size());
        app.back();
        assertTrue(app.top() instanceof PandoraEntry);
        // Back on the second page adds its own firing.
        assertEquals(2, app.all("DramaModule.setVideoCloseListener").size());
    }
}
