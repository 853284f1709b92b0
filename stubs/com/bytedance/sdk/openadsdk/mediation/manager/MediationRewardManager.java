/* Stand-in for the ad SDK (not the real SDK): a video ad's mediation side (reward and full-screen). */
package com.bytedance.sdk.openadsdk.mediation.manager;

public interface MediationRewardManager {
    /** The shown ad's data; null before it shows or after destroy. */
    MediationAdEcpmInfo getShowEcpm();

    void destroy();
}
