/*
 * Checks that openStoryHome opens the story home on each call, that a tapped story covers the list
 * until back, and that the story SDK logs its start only once across two openings. NovHolder is
 * inited but not started beforehand, so the one start logged comes from the first openStoryHome
 * call.
 */
package io.dcloud.uniplugin.drama;

import static io.dcloud.uniplugin.drama.PageViews.root;
import static io.dcloud.uniplugin.drama.PageViews.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.albedex.host.AppDriver;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/** openStoryHome starts the story SDK once and opens the story home. */
@RunWith(RobolectricTestRunner.class)
public class StoryHomeTest {

    @Test
    public void openStoryHomeStartsTheSdkOnceAndShowsTheStories() {
        AppDriver app = new AppDriver().boot();
        // Inited, not started, as after the first app start (the hook inits once per JVM).
        NovHolder.INSTANCE.init(RuntimeEnvironment.getApplication());
        // A direct start of StoryHomeActivity through the driver leaves the page on top, not the
        // story home.
        app.start(StoryHomeActivity.class.getName(), Collections.emptyMap());
        assertTrue(app.top() instanceof PandoraEntry);

        // Two rounds, so the second openStoryHome finds the SDK already started.
        for (int i = 0; i < 2; i++) {
            app.callModule("DramaModule", "openStoryHome", new JSONObject());
            assertEquals(0, ((JSONObject) app.last("DramaModule.openStoryHome")).getIntValue("code"));
            assertTrue(app.top() instanceof StoryHomeActivity);
            assertTrue(shows(root(app.top()), "灯塔守夜人"));
            // The tapped story covers the list until back.
            app.tap("第十三站");
            assertFalse(shows(root(app.top()), "灯塔守夜人"));
            app.back();
            assertTrue(shows(root(app.top()), "灯塔守夜人"));
            app.back();
            assertTrue(app.top() instanceof PandoraEntry);
        }
        // Counts INFO logs under the NovHolder tag with the start marker. A count of 1 means the
        // second round did not start the SDK again.
        long starts = ShadowLog.getLogsForTag("NovHolder").stream()
                .filter(l -> l.type == Log.INFO && l.msg.contains("启动短故事SDK ==")).count();
        assertEquals(1, starts);
    }
}
