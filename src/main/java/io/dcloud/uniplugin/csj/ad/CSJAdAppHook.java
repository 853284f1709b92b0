/*
 * Implements the uni-app application hook that starts the ad SDK when the main process is created
 * and skips it in sub-processes. onCreate calls initCSJAdSDK, which reads the app id from the
 * ad_config.json asset and mediation settings from csj_mediation_config.json, builds a TTAdConfig,
 * then calls TTAdSdk.init followed by TTAdSdk.start. The start outcome is forwarded to the static
 * SDKInitCallback, which is only notified if it was registered through setSDKInitCallback before
 * start reports back. Failures while reading the app id or building the config are logged and
 * initialization is abandoned without rethrowing.
 */
package io.dcloud.uniplugin.csj.ad;

import android.app.Application;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;

import io.dcloud.feature.uniapp.UniAppHookProxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 穿山甲广告SDK自动初始化Hook
 * 在App启动时自动初始化穿山甲SDK
 */
public class CSJAdAppHook implements UniAppHookProxy {
    private static final String TAG = "CSJAdAppHook";
    private static final String AD_CONFIG_FILE = "ad_config.json";

    /**
     * Read when the SDK reports its start result; null means no listener, and each set replaces
     * the previous one.
     */
    private static SDKInitCallback sSDKInitCallback;

    static {
        // Logs once when the class is loaded, which shows whether the hook class was picked up at
        // all.
        Log.d(TAG, "========================================");
        Log.d(TAG, "CSJAdAppHook 类已加载");
        Log.d(TAG, "========================================");
    }

    public static void setSDKInitCallback(SDKInitCallback callback) {
        sSDKInitCallback = callback;
    }

    @Override
    public void onCreate(Application application) {
        Log.d(TAG, "CSJAdAppHook onCreate - 主进程初始化");
        // 在主进程中初始化 SDK
        initCSJAdSDK(application);
        Log.d(TAG, "✅ SDK初始化已调用（SDK内部会异步执行）");
    }

    @Override
    public void onSubProcessCreate(Application application) {
        // Sub-processes start no SDK, matching supportMultiProcess(false) in the config.
        Log.d(TAG, "CSJAdAppHook onSubProcessCreate - 子进程初始化");
        // 子进程中不初始化 SDK
    }

    /**
     * 初始化穿山甲广告SDK
     */
    private void initCSJAdSDK(Application application) {
        // loadAppIdFromConfig throws for a missing file, bad JSON, missing csj_ad node or empty
        // app_id; each lands in the catch below, so init and start are skipped.
        try {
            String appId = loadAppIdFromConfig(application);
            if (appId == null || appId.isEmpty()) {
                Log.e(TAG, "❌ 应用ID为空，SDK初始化失败");
                return;
            }

            String appName = getAppName(application);

            // loadMediationConfig returns null on read or parse errors, and that null is passed on
            // to setCustomLocalConfig as is.
            TTAdConfig config = new TTAdConfig.Builder()
                    .appId(appId)
                    .appName(appName)
                    // 自定义权限控制
                    .customController(getTTCustomController())
                    // 单进程初始化
                    .supportMultiProcess(false)
                    // 允许在通知栏显示下载中状态
                    .allowShowNotify(true)
                    // 调试日志（发布版本建议设置为false）
                    .debug(false)
                    .titleBarTheme(1)
                    // 仅Wi-Fi环境允许下载
                    .directDownloadNetworkType(4)
                    // 启用聚合功能
                    .useMediation(true)
                    .setMediationConfig(new MediationConfig.Builder()
                            .setCustomLocalConfig(loadMediationConfig(application))
                            .build())
                    .build();

            // init must come before start; start's callback is where success or failure becomes
            // known.
            TTAdSdk.init(application, config);
            // The anonymous callback reads sSDKInitCallback at the moment of the result, not when
            // start is called.
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    Log.d(TAG, "✅ 穿山甲SDK启动成功");
                    if (sSDKInitCallback != null) {
                        sSDKInitCallback.onSuccess();
                    }
                }

                @Override
                public void fail(int code, String msg) {
                    Log.e(TAG, "❌ 穿山甲SDK启动失败: " + code + " - " + msg);
                    if (sSDKInitCallback != null) {
                        sSDKInitCallback.onFail(code, msg);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "❌ 初始化穿山甲SDK异常: " + e.getMessage());
        }
    }

    /**
     * Lines are joined without separators, which leaves valid JSON valid; the file must be an
     * object whose csj_ad member holds a non-empty app_id string.
     */
    private String loadAppIdFromConfig(Application application) {
        try (InputStream inputStream = application.getAssets().open(AD_CONFIG_FILE);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
            JSONObject configObj = new JSONObject(content.toString());
            JSONObject csjObj = configObj.optJSONObject("csj_ad");
            if (csjObj == null) {
                throw new IllegalStateException("广告配置文件中缺少 csj_ad 节点");
            }
            String appId = csjObj.optString("app_id", "");
            if (appId == null || appId.isEmpty()) {
                throw new IllegalStateException("广告配置文件中未配置 app_id");
            }
            return appId;
        } catch (IOException e) {
            throw new RuntimeException("读取广告配置文件失败: " + AD_CONFIG_FILE, e);
        } catch (JSONException e) {
            throw new RuntimeException("解析广告配置文件失败: " + AD_CONFIG_FILE, e);
        }
    }

    /**
     * Unlike the app id loader, errors here are logged and yield null instead of throwing, so a
     * missing mediation file does not stop initialization.
     */
    private JSONObject loadMediationConfig(Application application) {
        try (InputStream inputStream = application.getAssets().open("csj_mediation_config.json");
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
            return new JSONObject(content.toString());
        } catch (IOException e) {
            Log.e(TAG, "❌ 读取穿山甲聚合配置文件失败", e);
            return null;
        } catch (JSONException e) {
            Log.e(TAG, "❌ 解析穿山甲聚合配置文件失败", e);
            return null;
        }
    }

    /**
     * 获取应用名称
     */
    private String getAppName(Application application) {
        try {
            // labelRes is 0 when the label is not a string resource, so getString throws and the
            // name falls back to "UniApp".
            return application.getString(application.getApplicationInfo().labelRes);
        } catch (Exception e) {
            return "UniApp";
        }
    }

    /**
     * 获取自定义TTCustomController
     */
    private TTCustomController getTTCustomController() {
        // Every override returns the superclass value, so the SDK's default privacy choices apply;
        // these are the places to change them.
        return new TTCustomController() {
            /**
             * 是否允许SDK主动使用地理位置信息
             */
            @Override
            public boolean isCanUseLocation() {
                return super.isCanUseLocation();
            }

            /**
             * 是否允许SDK主动使用手机硬件参数，如：imei
             */
            @Override
            public boolean isCanUsePhoneState() {
                return super.isCanUsePhoneState();
            }

            /**
             * 是否允许SDK主动使用ACCESS_WIFI_STATE权限
             */
            @Override
            public boolean isCanUseWifiState() {
                return super.isCanUseWifiState();
            }

            /**
             * 是否允许SDK主动使用WRITE_EXTERNAL_STORAGE权限
             */
            @Override
            public boolean isCanUseWriteExternal() {
                return super.isCanUseWriteExternal();
            }

            /**
             * Android id
             */
            @Override
            public boolean isCanUseAndroidId() {
                return super.isCanUseAndroidId();
            }

            @Override
            public boolean alist() {
                return super.alist();
            }

            @Override
            public MediationPrivacyConfig getMediationPrivacyConfig() {
                // Both overrides likewise keep the SDK defaults for personalized and programmatic
                // ads.
                return new MediationPrivacyConfig() {

                    /**
                     * 是否限制个性化广告
                     */
                    @Override
                    public boolean isLimitPersonalAds() {
                        return super.isLimitPersonalAds();
                    }

                    /**
                     * 是否允许程序化推荐
                     */
                    @Override
                    public boolean isProgrammaticRecommend() {
                        return super.isProgrammaticRecommend();
                    }


                };
            }
        };
    }

    /**
     * SDK初始化回调接口
     */
    public interface SDKInitCallback {
        /**
         * Called from the start callback's success path.
         */
        void onSuccess();
        /**
         * Receives the SDK's failure code and message unchanged.
         */
        void onFail(int code, String msg);
    }
}
