/*
 * Checks when the drama and short-video content SDKs start. When the ad SDK has started, the app
 * hook starts both at boot. Without the ad SDK's init callback they stay unstarted until the first
 * drama-list call. It also checks how DramaConfig reads ad and app ids from the settings asset,
 * which placeholders it gives when assets can't be read, and the defaults its free and unlock
 * counts keep.
 */
package io.dcloud.uniplugin.drama;

import static io.dcloud.uniplugin.drama.PageViews.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.albedex.host.AppDriver;
import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.djx.DJXSdk;
import com.bytedance.sdk.dp.DPSdk;

import io.dcloud.uniplugin.csj.ad.CSJAdAppHook;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The content SDKs' start, getSDKVersion, the drama settings. */
@RunWith(RobolectricTestRunner.class)
public class DramaSdkTest {
    /** As in a fresh process (Robolectric keeps statics): content SDKs neither preloaded nor started. */
    @Before
    public void freshProcess() throws Exception {
        // Each flag goes back to false before boot. Otherwise a hook run by an earlier test in the
        // same JVM would leave the SDKs started and skip the path under check.
        reset(DramaAppHook.class, "sContentPreloaded");
        reset(DPHolder.class, "isInitialized");
        reset(DJXSdk.class, "started");
        reset(DPSdk.class, "started");
    }

    /**
     * Writes false to a static field of the given class, private or not. getDeclaredField throws
     * NoSuchFieldException when that class does not itself declare the name.
     */
    private static void reset(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, false);
    }

    @Test
    public void theHookStartsTheContentSdksOnceTheAdSdkStarted() {
        new AppDriver().boot();
        assertTrue(DJXHolder.INSTANCE.isStartSuccess());
        assertTrue(DPSdk.isStartSuccess());
    }

    @Test
    public void withoutTheAdSdkTheFirstDramaCallStartsThemAndOnlyThenTheyServe() {
        // With the ad SDK's init callback cleared, boot leaves the content SDKs unstarted, as the
        // next checks show.
        CSJAdAppHook.setSDKInitCallback(null);
        AppDriver app = new AppDriver().boot();
        JSONObject version = call(app, "getSDKVersion", null);
        // The version is answered even before start, with isStarted false.
        assertEquals(DJXSdk.getVersion(), version.getString("version"));
        assertFalse(version.getBooleanValue("isStarted"));
        assertEquals("小视频SDK启动失败，请稍后重试", call(app, "openVideoDraw", null).getString("message"));
        app.mount("DramaDrawComponent", "d", Map.of());
        // While the SDKs are down the component reports onError rather than onReady.
        assertNotNull(app.last("d.onError"));
        app.unmount("d");

        // The drama-list call starts the SDKs and answers all 12 catalogue dramas. After it the
        // version call reports started and openVideoDraw succeeds.
        assertEquals(12, call(app, "getDramaList", null).getIntValue("total"));
        assertTrue(call(app, "getSDKVersion", null).getBooleanValue("isStarted"));
        assertEquals(0, call(app, "openVideoDraw", null).getIntValue("code"));
    }

    @Test
    public void dramaConfigReadsTheSettingsAssetAndFallsBackToDefaults() {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the cache makes these getters read the asset now, not reuse values from an
        // earlier test.
        DramaConfig.clearCache();
        assertEquals("890000011", DramaConfig.getDramaRewardAdId(app));
        assertEquals("890000012", DramaConfig.getDramaDrawAdId(app));
        assertEquals("890000013", DramaConfig.getDramaDrawBannerAdId(app));
        assertEquals("890000014", DramaConfig.getDramaRewardVideoAdId(app));
        assertEquals("5762929", DramaConfig.getAppId(app));
        DramaConfig.clearCache();
        // Cleared again and given a context whose getAssets throws, every getter has to return its
        // placeholder.
        Context noAsset = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                throw new IllegalStateException("no assets");
            }
        };
        assertEquals("YOUR_REWARD_AD_ID", DramaConfig.getDramaRewardAdId(noAsset));
        assertEquals("YOUR_DRAW_AD_ID", DramaConfig.getDramaDrawAdId(noAsset));
        assertEquals("YOUR_DRAW_BANNER_AD_ID", DramaConfig.getDramaDrawBannerAdId(noAsset));
        // The reward video id falls back to the same placeholder as the reward id.
        assertEquals("YOUR_REWARD_AD_ID", DramaConfig.getDramaRewardVideoAdId(noAsset));
        assertEquals("YOUR_APP_ID", DramaConfig.getAppId(noAsset));
        // After setting 0 free and -1 unlock episodes, the getters still answer 5 and 2.
        DramaConfig.setDramaFreeSet(0);
        DramaConfig.setDramaUnlockSet(-1);
        assertEquals(5, DramaConfig.getDramaFreeSet(app));
        assertEquals(2, DramaConfig.getDramaUnlockSet(app));
    }
}
