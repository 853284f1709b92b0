/*
 * Runs the app shell under Robolectric. The tests check that the splash opens PandoraEntry exactly
 * once and finishes with a full-screen layout flag, and that an AppDriver boot leaves the ad SDK
 * and both content SDKs started. They also check the exact values AdConfig reads from the bundled
 * asset, and that the drama module's drawable constant equals the id resolved by name at runtime.
 */
package com.albedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.albedex.host.AppDriver;
import com.bytedance.sdk.dp.DPSdk;
import com.bytedance.sdk.openadsdk.TTAdSdk;

import io.dcloud.PandoraEntry;
import io.dcloud.uniplugin.drama.DJXHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The launch, the hooks at app start, the ad settings asset; the drama R id resolves by name. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    /**
     * Each test reads its resources and assets from the Robolectric application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void splashOpensPandoraEntryOnceAndFinishes() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Back is pressed before the checks, so the single start seen below also shows that the
        // press launched nothing more.
        splash.get().onBackPressed();
        assertEquals(PandoraEntry.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        // A second read returns null, which proves exactly one activity was started.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        assertTrue(splash.get().isFinishing());
        // The mask isolates the one flag, so other system UI bits do not affect the check.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN,
                splash.get().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // AppDriver follows each started activity, so after boot the top activity must be
        // PandoraEntry.
        assertTrue(new AppDriver().boot().top() instanceof PandoraEntry);
    }

    @Test
    public void hooksStartTheAdSdkAndThenTheContentSdks() {
        // Booting runs the splash and the app-start hooks; each assertion then asks an SDK whether
        // it reports started.
        new AppDriver().boot();
        assertTrue(TTAdSdk.isSdkReady());
        assertTrue(DJXHolder.INSTANCE.isStartSuccess());
        assertTrue(DPSdk.isStartSuccess());
    }

    @Test
    public void adConfigReadsTheShippedAsset() throws Exception {
        // These exact strings come from the bundled asset, so editing that asset breaks this test.
        assertEquals("5762929", AdConfig.getAppId(app));
        assertEquals("890000001", AdConfig.getSplashAdId(app));
        assertEquals("890000003", AdConfig.getRewardVideoAdId(app));
        assertEquals("Albedex", AdConfig.getAppName(app));
    }

    @Test
    public void redPacketDrawableResolvesToTheHandWrittenId() {
        // getIdentifier looks the name up in the app's package at runtime; the module's compiled
        // constant must equal that id.
        assertEquals(io.dcloud.uniplugin.drama.R.drawable.ic_red_packet,
                app.getResources().getIdentifier("ic_red_packet", "drawable", "com.albedex"));
        // This R is the app package's own resource class, not the drama module's.
        assertEquals("Albedex", app.getString(R.string.app_name));
    }
}
