/* Stand-in for the ad SDK (not the real SDK): a reward video. showRewardVideoAd plays it through, one step
   at a time on the main looper: onAdShow, onVideoComplete, onRewardVerify, onRewardArrived (extras with
   the reward's name and amount), onAdClose. */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationRewardManager;

import java.util.function.Consumer;

/**
 * The real SDK plays the video in its own activity and rewards only after the user watches it;
 * this stub ignores the activity, always reports a verified reward with the slot's amount, and
 * never calls onVideoError or onSkippedVideo.
 */
public class TTRewardVideoAd extends StandInAd {
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(Context context, AdSlot slot) {
        super(context, slot, "reward_video", 1500);
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public MediationRewardManager getMediationManager() {
        return rewardManager();
    }

    public void showRewardVideoAd(Activity activity) {
        shown = true;
        String name = slot.rewardName == null ? "" : slot.rewardName;
        Bundle extras = new Bundle();
        extras.putString("reward_extra_key_reward_name", name);
        extras.putInt("reward_extra_key_reward_amount", slot.rewardAmount);
        extras.putInt("reward_extra_key_reward_propose", 100);
        extras.putString("reward_extra_key_error_code", "");
        extras.putString("reward_extra_key_error_msg", "");
        Log.d("TTRewardVideoAd", "播放激励视频: " + slot.codeId + ", userId=" + slot.userId + ", mediaExtra=" + slot.mediaExtra);
        step(RewardAdInteractionListener::onAdShow);
        step(RewardAdInteractionListener::onVideoComplete);
        step(l -> l.onRewardVerify(true, slot.rewardAmount, name, 0, ""));
        step(l -> l.onRewardArrived(true, 0, extras));
        step(RewardAdInteractionListener::onAdClose);
    }

    private void step(Consumer<RewardAdInteractionListener> step) {
        later(() -> {
            if (listener != null) {
                step.accept(listener);
            }
        });
    }
}
