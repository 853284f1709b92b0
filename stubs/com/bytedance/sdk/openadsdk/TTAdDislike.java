/* Stand-in for the ad SDK (not the real SDK): the dislike flow's callback, run by an ad's × control. */
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    interface DislikeInteractionCallback {
        void onShow();

        void onSelected(int position, String value, boolean enforce);

        void onCancel();
    }
}
