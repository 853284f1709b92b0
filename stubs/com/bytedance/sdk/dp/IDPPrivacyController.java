/* Stand-in for the small-video content SDK (not the real SDK): the app's privacy answers. */
package com.bytedance.sdk.dp;

public abstract class IDPPrivacyController {
    /** true keeps the feed empty (onDPRequestFail) */
    public boolean isTeenagerMode() {
        return false;
    }
}
