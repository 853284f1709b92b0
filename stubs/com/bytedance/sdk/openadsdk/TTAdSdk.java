/* Stand-in for the ad SDK (not the real SDK): keeps the config given to init; start answers on the main
   looper, success when init had an app id, else fail. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public final class TTAdSdk {
    private static final String TAG = "TTAdSdk";
    private static final TTAdManager MANAGER = new TTAdManager();
    private static TTAdConfig sConfig;
    private static boolean sReady;

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    public static void init(Context context, TTAdConfig config) {
        sConfig = config;
        Log.d(TAG, "init: appId=" + config.appId + ", appName=" + config.appName);
    }

    public static void start(Callback callback) {
        boolean ok = sConfig != null && !TextUtils.isEmpty(sConfig.appId);
        StandInAd.post(() -> {
            sReady = ok;
            if (ok) {
                callback.success();
            } else {
                callback.fail(4000, "未初始化或app id为空");
            }
        });
    }

    public static boolean isSdkReady() {
        return sReady;
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
