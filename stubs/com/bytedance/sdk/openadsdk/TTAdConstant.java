/* Stand-in for the ad SDK (not the real SDK): the constant the app uses. */
package com.bytedance.sdk.openadsdk;

public final class TTAdConstant {
    public static final int VERTICAL = 1;
}
