/* Stand-in for the drama content SDK (not the real SDK): how locked episodes are unlocked. */
package com.bytedance.sdk.djx.model;

public enum DJXDramaUnlockAdMode {
    /** the detail config's unlock listener decides through unlockFlowStart */
    MODE_COMMON
}
