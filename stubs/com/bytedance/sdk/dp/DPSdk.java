/* Stand-in for the small-video content SDK (not the real SDK): init, start and the widget factory. */
package com.bytedance.sdk.dp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.io.InputStream;
import java.util.Scanner;
import org.json.JSONObject;

public final class DPSdk {
    private static final String TAG = "DPSdk";
    static DPSdkConfig config;
    private static boolean initDone, started;
    private static String appId;

    public interface StartListener {
        void onStartComplete(boolean isSuccess, String message);
    }

    private DPSdk() {
    }

    /** Reads the settings asset (init.app_id) and keeps the config; a later start needs both. */
    public static void init(Context context, String settingsAssetName, DPSdkConfig sdkConfig) {
        config = sdkConfig;
        initDone = true;
        started = false;
        appId = "";
        try (InputStream in = context.getAssets().open(settingsAssetName)) {
            String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            appId = new JSONObject(text).getJSONObject("init").optString("app_id", "");
        } catch (Exception e) {
            Log.e(TAG, "读取配置失败: " + settingsAssetName, e);
        }
        Log.d(TAG, "init: settings=" + settingsAssetName + ", app_id=" + appId);
    }

    public static void start(StartListener listener) {
        post(() -> {
            String error = !initDone ? "未初始化，请先调用init" : appId.isEmpty() ? "配置缺少init.app_id" : null;
            started = error == null;
            listener.onStartComplete(started, started ? "启动成功" : error);
        });
    }

    public static boolean isStartSuccess() {
        return started;
    }

    /**
     * Answers a fixed string here, unlike the real SDK, which reports its own version.
     */
    public static String getVersion() {
        return "1.0.0-standin";
    }

    public static DPWidgetFactory factory() {
        return new DPWidgetFactory();
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
