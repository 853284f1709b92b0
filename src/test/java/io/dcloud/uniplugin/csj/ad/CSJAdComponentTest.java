/*
 * Mounts the banner and feed components with page attributes and checks the events each one
 * reports and the sizes given to the ad or its container. Also checks what a dislike removes and
 * how the banner waits for an SDK that is not ready.
 */
package io.dcloud.uniplugin.csj.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The banner and feed components as a page mounts them through the host, with its attributes. */
@RunWith(RobolectricTestRunner.class)
public class CSJAdComponentTest extends AdPage {

    @Test
    public void bannerComponentLoadsAtItsSizeAndTellsShowClickAndDislike() {
        // Width and height are in dp; px() converts them using the display density and rounds to
        // the nearest pixel.
        app.mount("CSJBannerAdComponent", "b", attrs("width", 300, "height", 50, "adId", "890000002"));
        assertEquals(0, event("b.onAdLoad").get("code"));
        assertEquals(1, app.all("b.onAdShow").size());
        View ad = ad("890000002");
        assertEquals(View.VISIBLE, ad.getVisibility()); // rendered
        assertEquals(px(300), ad.getLayoutParams().width);
        assertEquals(px(50), ad.getLayoutParams().height);
        ad.performClick();
        app.settle();
        assertEquals(1, app.all("b.onAdClick").size());
        ViewGroup box = (ViewGroup) ad.getParent();
        dislike(ad);
        assertEquals("不感兴趣", event("b.onAdDislike").get("message"));
        // For the banner, a dislike empties the ad's parent, while in the feed test below it
        // detaches the ad itself.
        assertEquals(0, box.getChildCount());
    }

    @Test
    public void bannerComponentWaitsTenTimesHalfASecondForTheSdk() {
        sdkDown();
        app.mount("CSJBannerAdComponent", "late", attrs("adId", "890000002"));
        // Ten checks 500 ms apart take 5000 ms, so there is no error at 4900 ms but the timeout
        // has fired by 5100 ms.
        app.advance(4900);
        assertNull(app.last("late.onAdError"));
        app.advance(200);
        assertEquals("SDK初始化超时", event("late.onAdError").get("message"));

        app.mount("CSJBannerAdComponent", "b", attrs("adId", "890000002"));
        // The SDK starts only after the first second, and the next half-second check picks it up
        // and loads the ad.
        app.advance(1000);
        config("5762929");
        call("init");
        app.advance(500);
        assertEquals(0, event("b.onAdLoad").get("code"));
    }

    @Test
    public void feedComponentRendersTheAdAndSizesItsContainer() {
        // The feed takes its slot id as ad-id here and as adId below; its width and height size
        // the ad's container.
        app.mount("CSJFeedAdComponent", "f", attrs("ad-id", "feed-f", "width", 300, "height", 120));
        assertEquals(0, event("f.onAdLoad").get("code"));
        assertEquals("feed-f", event("f.onAdShow").get("slotId"));
        View ad = ad("feed-f");
        ViewGroup.LayoutParams box = ((View) ad.getParent()).getLayoutParams();
        assertEquals(px(300), box.width);
        assertEquals(px(120), box.height);

        app.mount("CSJFeedAdComponent", "g", attrs("height", 80, "adId", "feed-g"));
        assertEquals(px(80), ((View) ad("feed-g").getParent()).getLayoutParams().height);

        dislike(ad);
        assertEquals("不感兴趣", event("f.onAdDislike").get("message"));
        assertNull(ad.getParent());
    }
}
