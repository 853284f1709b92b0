/*
 * Calls CSJAdModule's methods as a page would and checks their codes and messages, where banner
 * and feed ads land in the window, and which callback events fire. A callback is registered by
 * calling the method named after it before loading, per instance for feed ads. The tests then
 * count the results recorded under those names. An ad is found by its slot id text, and its
 * container is the ad's parent.
 */
package io.dcloud.uniplugin.csj.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CSJAdModule as a page calls it through the host. */
@RunWith(RobolectricTestRunner.class)
public class CSJAdModuleTest extends AdPage {

    @Test
    public void initAnswersZeroWhenTheSdkIsReady() {
        // The base class boots the app with the SDK ready, so init answers 0 at once.
        assertEquals(0, code("init"));
    }

    @Test
    public void initAnswersOnceTheSdkStartsElseTheSdkFailureCode() {
        sdkDown();
        // While the SDK is down, init answers 4000; once an app id is configured, the next init
        // starts the SDK and answers 0.
        assertEquals(4000, code("init"));
        config("5762929");
        JSONObject started = call("init");
        assertEquals(0, started.getIntValue("code"));
        assertEquals("SDK初始化成功", started.getString("message"));
    }

    @Test
    public void bannerShowsAtTheBottomHidesAndDislikeEmptiesIt() {
        assertEquals(0, code("loadBannerAd", "adId", "890000002", "width", 300, "height", 50));
        assertEquals(0, code("showBannerAd"));
        View ad = ad("890000002");
        ViewGroup box = (ViewGroup) ad.getParent();
        // The banner's container is added directly to the top activity's decor view and pinned to
        // the bottom.
        assertSame(app.top().getWindow().getDecorView(), box.getParent());
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) box.getLayoutParams()).gravity);
        assertEquals(px(300), ad.getLayoutParams().width);
        assertEquals(View.VISIBLE, ad.getVisibility()); // rendered
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(0, code("hideBannerAd"));
        assertEquals(View.GONE, box.getVisibility());
        code("showBannerAd");
        // A dislike after showing again both empties the container and hides it.
        dislike(ad);
        assertEquals(0, box.getChildCount());
        assertEquals(View.GONE, box.getVisibility());
    }

    @Test
    public void rewardVideoAnswersCloseAndEcpmOnEveryShow() {
        // Registering the close and eCPM callbacks first is what makes each show record a result
        // under their names.
        call("onRewardVideoAdClose");
        call("onRewardVideoAdEcpm");
        assertEquals(0, code("loadRewardVideoAd", "adId", "890000003", "userId", "u1", "rewardName", "金币", "rewardAmount", 10));
        assertEquals(0, code("showRewardVideoAd"));
        // Showing again without a new load still plays, so two shows give two closes and two eCPM
        // reports.
        code("showRewardVideoAd");
        assertEquals("[{\"isCompleted\":true},{\"isCompleted\":true}]", JSON.toJSONString(app.all("CSJAdModule.onRewardVideoAdClose")));
        assertEquals(2, app.all("CSJAdModule.onRewardVideoAdEcpm").size());
        JSONObject ecpm = (JSONObject) app.last("CSJAdModule.onRewardVideoAdEcpm");
        assertEquals("890000003", ecpm.getString("slotId"));
        // The eCPM comes back as a numeric string and must be positive.
        assertTrue(Integer.parseInt(ecpm.getString("ecpm")) > 0);
    }

    @Test
    public void fullScreenVideoAnswersItsClose() {
        call("onFullScreenVideoAdClose");
        assertEquals(0, code("loadFullScreenVideoAd", "adId", "890000004", "orientation", 2));
        assertEquals(0, code("showFullScreenVideoAd"));
        assertEquals("[{\"isCompleted\":true}]", JSON.toJSONString(app.all("CSJAdModule.onFullScreenVideoAdClose")));
    }

    @Test
    public void feedAdsByInstanceShowHideDestroyWithTheirOwnCallbacks() {
        // Only instance a registers eCPM, so one eCPM result is expected even though b and c are
        // shown too.
        call("onFeedAdEcpm", "instanceId", "a");
        call("onFeedAdClose", "instanceId", "a");
        call("onFeedAdClose", "instanceId", "b");
        assertEquals(0, code("loadFeedAd", "adId", "feed-a", "instanceId", "a", "adCount", 3));
        // A second load for an instance that already holds an ad answers with this message.
        assertEquals("广告已加载", call("loadFeedAd", "adId", "feed-a", "instanceId", "a").getString("message"));
        code("loadFeedAd", "adId", "feed-b", "instanceId", "b");
        code("loadFeedAd", "adId", "feed-c", "instanceId", "c", "width", 60, "height", 60,
                "supportIconStyle", true, "useActualSize", true, "position", "center");
        // Position bottom gives bottom and horizontal-centre gravity. Explicit top and left give
        // top-left gravity with those margins in px. Center centres the icon-style ad, which keeps
        // its 60 dp width.
        assertEquals(0, code("showFeedAd", "instanceId", "a", "position", "bottom", "width", 300, "height", 100));
        assertEquals(0, code("showFeedAd", "instanceId", "b", "top", 20, "left", 10, "width", 200, "height", 80));
        assertEquals("icon广告已显示", call("showFeedAd", "instanceId", "c", "useActualSize", true, "position", "center").getString("message"));
        FrameLayout.LayoutParams a = params("feed-a"), b = params("feed-b"), c = params("feed-c");
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, a.gravity);
        assertEquals(px(300), a.width);
        assertEquals(px(100), a.height);
        assertEquals(Gravity.TOP | Gravity.LEFT, b.gravity);
        assertEquals(px(20), b.topMargin);
        assertEquals(px(10), b.leftMargin);
        assertEquals(Gravity.CENTER, c.gravity);
        assertEquals(px(60), c.width);
        assertEquals(1, app.all("CSJAdModule.onFeedAdEcpm").size());
        assertEquals("feed-a", ((JSONObject) app.last("CSJAdModule.onFeedAdEcpm")).getString("slotId"));

        View adA = ad("feed-a");
        ViewGroup boxA = (ViewGroup) adA.getParent();
        assertEquals(0, code("hideFeedAd", "instanceId", "a"));
        assertEquals(View.GONE, boxA.getVisibility());
        // The ad is disliked while its container is hidden, and only instance a's close fires,
        // with reason dislike.
        dislike(adA);
        assertEquals(0, boxA.getChildCount());
        assertEquals(1, app.all("CSJAdModule.onFeedAdClose").size());
        JSONObject closed = (JSONObject) app.last("CSJAdModule.onFeedAdClose");
        assertEquals("dislike", closed.getString("reason"));
        assertEquals("a", closed.getString("instanceId"));

        View boxB = (View) ad("feed-b").getParent();
        assertEquals(0, code("destroyFeedAd", "instanceId", "b"));
        assertNull(boxB.getParent());
        // Once destroyed, the instance has no ad left, so a second destroy answers -1.
        assertEquals(-1, code("destroyFeedAd", "instanceId", "b"));
    }

    /**
     * Returns the layout params of the container around the ad with this slot id.
     */
    private FrameLayout.LayoutParams params(String slotId) {
        return (FrameLayout.LayoutParams) ((View) ad(slotId).getParent()).getLayoutParams();
    }

    @Test
    public void finishingThePageReleasesAdsContainersAndCallbacks() {
        code("loadBannerAd", "adId", "890000002");
        code("showBannerAd");
        call("onFeedAdClose", "instanceId", "a");
        code("loadFeedAd", "adId", "feed-a", "instanceId", "a");
        code("showFeedAd", "instanceId", "a");
        View banner = ad("890000002"), feed = ad("feed-a"), feedBox = (View) feed.getParent();
        // Finishing the host page must detach both ad containers and drop the feed callbacks, so a
        // later dislike on the detached feed ad records nothing.
        app.find(PandoraEntry.class).finish();
        app.settle();
        assertNull(app.find(PandoraEntry.class));
        assertNull(banner.getParent());
        assertNull(feedBox.getParent());
        dislike(feed);
        assertTrue(app.all("CSJAdModule.onFeedAdClose").isEmpty());
    }

    @Test
    public void missingAdIdOrNoLoadedAdAnswersMinusOne() {
        // Each method is called with no options at all, so the loads lack adId and the rest find
        // no loaded ad.
        for (String m : ("loadBannerAd loadRewardVideoAd loadFullScreenVideoAd loadFeedAd showBannerAd hideBannerAd"
                + " showRewardVideoAd showFullScreenVideoAd showFeedAd hideFeedAd destroyFeedAd").split(" ")) {
            assertEquals(m, -1, code(m));
        }
    }
}
