/* Stand-in for the short-story content SDK (not the real SDK): init, start and the story home widget. */
package com.bytedance.sdk.nov;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.io.InputStream;
import java.util.Scanner;
import org.json.JSONObject;

public final class NovSdk {
    private static final String TAG = "NovSdk";
    static NovSdkConfig config;
    private static boolean initDone, started;
    private static String appId;

    public interface StartListener {
        void onStartComplete(boolean isSuccess, String message);
    }

    private NovSdk() {
    }

    /** Reads the settings asset (init.app_id) and keeps the config (may be null); start needs both. */
    public static void init(Context context, String settingsAssetName, NovSdkConfig sdkConfig) {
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
        new Handler(Looper.getMainLooper()).post(() -> {
            String error = !initDone ? "未初始化，请先调用init" : appId.isEmpty() ? "配置缺少init.app_id" : null;
            started = error == null;
            listener.onStartComplete(started, started ? "启动成功" : error);
        });
    }

    public static boolean isStartSuccess() {
        return started;
    }

    /** The story home: the stories of stories.json; a tap opens one. */
    public static INovWidget createStoryHome() {
        return new NovStoryHomeFragment();
    }
}
