/*
 * Walks the favourite control of a drama player, whose login request shows a dialog on the current
 * activity. Then calls DJXRouterImpl.onLogin directly once the player is closed.
 */
package io.dcloud.uniplugin.drama;

import static io.dcloud.uniplugin.drama.PageViews.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.albedex.host.AppDriver;
import com.bytedance.sdk.djx.IDJXService;
import com.bytedance.sdk.djx.model.DJXError;
import com.bytedance.sdk.djx.model.DJXOthers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's login request (the favourite control of a drama page) asks on the current activity. */
@RunWith(RobolectricTestRunner.class)
public class DJXRouterImplTest {
    @Test
    public void loginAsksOnTheCurrentActivityAndSaysTrueWithoutOne() {
        AppDriver app = new AppDriver().boot();
        PageViews.call(app, "openDramaPlayer", "{dramaId:1004}");
        app.tap("收藏");
        // Cancelling the dialog leaves the drama unfavoured; confirming it on the second tap
        // favours it.
        app.tap("取消");
        assertFalse(shows(app, "已收藏"));
        app.tap("收藏");
        app.tap("确定");
        assertTrue(shows(app, "已收藏"));

        app.back();
        // A one-slot array lets the anonymous callback store the answer, since captured locals
        // must be effectively final.
        Boolean[] answer = {null};
        new DJXRouterImpl().onLogin(new IDJXService.IDJXCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean ok, DJXOthers others) {
                answer[0] = ok;
            }

            @Override
            public void onError(DJXError error) {
            }
        });
        // The answer is read without settling, so with the player closed, onLogin must call back
        // with true at once.
        assertEquals(true, answer[0]);
    }
}
