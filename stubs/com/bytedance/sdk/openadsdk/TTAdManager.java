/* Stand-in for the ad SDK (not the real SDK): makes ad loaders; reports the stand-in's version. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }

    public String getSdkVersion() {
        return "1.0.0-stand-in";
    }
}
