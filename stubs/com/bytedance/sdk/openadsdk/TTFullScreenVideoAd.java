/* Stand-in for the ad SDK (not the real SDK): a full-screen video. showFullScreenVideoAd plays it through,
   one step at a time on the main looper: onAdShow, onVideoComplete, onAdClose. */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationRewardManager;

import java.util.function.Consumer;

/**
 * The real SDK plays the video in its own activity; this stub shows nothing, ignores the activity
 * and never calls the skip or bar-click callbacks.
 */
public class TTFullScreenVideoAd extends StandInAd {
    private FullScreenVideoAdInteractionListener listener;

    TTFullScreenVideoAd(Context context, AdSlot slot) {
        super(context, slot, "fullscreen_video", 1000);
    }

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public MediationRewardManager getMediationManager() {
        return rewardManager();
    }

    public void showFullScreenVideoAd(Activity activity) {
        shown = true;
        step(FullScreenVideoAdInteractionListener::onAdShow);
        step(FullScreenVideoAdInteractionListener::onVideoComplete);
        step(FullScreenVideoAdInteractionListener::onAdClose);
    }

    private void step(Consumer<FullScreenVideoAdInteractionListener> step) {
        later(() -> {
            if (listener != null) {
                step.accept(listener);
            }
        });
    }
}
