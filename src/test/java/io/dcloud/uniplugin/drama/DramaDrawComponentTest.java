/*
 * Mounts DramaDrawComponent in a booted host app under Robolectric. It checks that the draw
 * fragment's arguments carry the component's attributes and that the theatre tab swaps the draw
 * fragment for the home fragment. It checks that unmounting removes every fragment of the page,
 * and that pauseDramaPlayer and resumeDramaPlayer act on whichever component is mounted, answering
 * code -1 once none is.
 */
package io.dcloud.uniplugin.drama;

import static io.dcloud.uniplugin.drama.PageViews.call;
import static io.dcloud.uniplugin.drama.PageViews.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.albedex.host.AppDriver;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The DramaDrawComponent a page mounts, and DramaModule's pause / resume of it. */
@RunWith(RobolectricTestRunner.class)
public class DramaDrawComponentTest {
    /**
     * JUnit makes one instance per test method, so each test gets a newly booted driver and none
     * of the app state it holds.
     */
    private final AppDriver app = new AppDriver().boot();

    @Test
    public void attributesBuildTheFragmentsAndTheTheatreTabSwitchesChannel() {
        app.mount("DramaDrawComponent", "d", Map.of("drawChannelType", 1, "dramaId", 1005,
                "enableRedPacket", false, "hideLikeButton", true));
        assertNotNull(app.last("d.onReady"));
        FragmentManager fm = app.find(io.dcloud.PandoraEntry.class).getSupportFragmentManager();
        Bundle args = fm.findFragmentByTag("fragment_draw").getArguments();
        // dramaId is read back with getLong and drawChannelType with getInt, so the attribute 1005
        // must reach the fragment as a long and 1 as an int.
        assertEquals(1005, args.getLong("dramaId"));
        assertEquals(1, args.getInt("drawChannelType"));
        assertFalse(args.getBoolean("enableRedPacket"));
        assertTrue(shows(app, "城市微光"));
        // With hideLikeButton true, no shown text view may contain the like label.
        assertFalse(shows(app, "点赞"));
        app.tap("剧场");
        assertTrue(fm.findFragmentByTag("fragment_draw").isHidden());
        assertFalse(fm.findFragmentByTag("fragment_home").isHidden());
        app.unmount("d");
        assertTrue(fm.getFragments().isEmpty());
    }

    @Test
    public void theNewerComponentStillSwitchesChannelsAfterTheOlderOneGoes() {
        app.mount("DramaDrawComponent", "old", Map.of("enableRedPacket", false));
        app.mount("DramaDrawComponent", "new", Map.of("enableRedPacket", false));
        // Unmounting the older instance must leave the tab handling of the newer one in place.
        app.unmount("old");
        app.tap("剧场");
        // Gives the channel switch 100 ms on the driver's clock before the theatre content is
        // looked for.
        app.advance(100);
        assertTrue(shows(app, "星河下的约定"));
    }

    @Test
    public void pauseAndResumeActOnTheCurrentComponentAndFailWithoutOne() {
        app.mount("DramaDrawComponent", "d", Map.of("enableRedPacket", false));
        assertEquals(0, call(app, "pauseDramaPlayer", null).getIntValue("code"));
        assertTrue(shows(app, "已暂停"));
        app.callComponent("d", "resume", Collections.emptyList());
        assertTrue(shows(app, "播放中"));
        app.unmount("d");
        // With nothing mounted, both player calls answer -1 instead of 0.
        assertEquals(-1, call(app, "pauseDramaPlayer", null).getIntValue("code"));
        assertEquals(-1, call(app, "resumeDramaPlayer", null).getIntValue("code"));
    }
}
