/* Stand-in for the ad SDK (not the real SDK): a feed ad's mediation side. */
package com.bytedance.sdk.openadsdk.mediation.manager;

public interface MediationNativeManager {
    boolean isExpress();

    /** The shown ad's data; null before it shows. */
    MediationAdEcpmInfo getShowEcpm();
}
