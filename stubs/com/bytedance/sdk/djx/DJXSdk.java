/* Stand-in for the drama content SDK (not the real SDK): init, start and the entry points. */
package com.bytedance.sdk.djx;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.bytedance.sdk.djx.model.DJXError;
import java.io.InputStream;
import java.util.Scanner;
import org.json.JSONObject;

public final class DJXSdk {
    private static final String TAG = "DJXSdk";
    static DJXSdkConfig config;
    private static boolean initDone, started;
    private static String appId;
    private static DJXCatalog catalog;

    public interface StartListener {
        void onStartComplete(boolean isSuccess, String message, DJXError error);
    }

    private DJXSdk() {
    }

    /** Reads the settings asset (init.app_id) and keeps the config; a later start needs both. */
    public static void init(Context context, String settingsAssetName, DJXSdkConfig sdkConfig) {
        config = sdkConfig;
        initDone = true;
        started = false;
        catalog = null; // favourites and history live in memory, as long as the app
        appId = readAppId(context, settingsAssetName);
        Log.d(TAG, "init: settings=" + settingsAssetName + ", app_id=" + appId);
    }

    static String readAppId(Context context, String assetName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            return new JSONObject(text).getJSONObject("init").optString("app_id", "");
        } catch (Exception e) {
            Log.e(TAG, "读取配置失败: " + assetName, e);
            return "";
        }
    }

    public static void start(StartListener listener) {
        post(() -> {
            DJXError error = !initDone ? new DJXError(-1, "未初始化，请先调用init")
                    : appId.isEmpty() ? new DJXError(-2, "配置缺少init.app_id") : null;
            started = error == null;
            listener.onStartComplete(started, started ? "启动成功" : error.msg, error);
        });
    }

    public static boolean isStartSuccess() {
        return started;
    }

    public static String getVersion() {
        // Gives a fixed string in this stub, unlike the real SDK, which reports its own version.
        return "1.0.0-standin";
    }

    public static DJXWidgetFactory factory() {
        return new DJXWidgetFactory();
    }

    public static IDJXService service() {
        return catalog();
    }

    static synchronized DJXCatalog catalog() {
        if (catalog == null) {
            catalog = new DJXCatalog();
        }
        return catalog;
    }

    static IDJXRouter router() {
        return config == null ? null : config.router;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
