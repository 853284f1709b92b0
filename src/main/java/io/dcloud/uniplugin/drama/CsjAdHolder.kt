/*
 * Performs one-time setup and start of TTAdSdk, tracked by two flags, and must be used in the
 * order init, then start. init builds a TTAdConfig from the given app id and the app's label, then
 * calls TTAdSdk.init. It sets isInitialized only if no exception is thrown. start refuses to run
 * before init and answers at once if already started. Otherwise it calls TTAdSdk.start and sets
 * isStarted only in the success callback, passing either outcome to the optional caller callback.
 */
package io.dcloud.uniplugin.drama

import android.app.Application
import android.util.Log
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk

@Deprecated("此类已废弃，广告SDK由 CSJAdAppHook 自动初始化，请使用 TTAdSdk.isSdkReady() 检查状态")
object CsjAdHolder {
    /**
     * Stays false after a failed init, so a later init call tries again.
     */
    var isInitialized = false
        private set

    /**
     * Stays false after a failed start, so a later start call reaches TTAdSdk.start again.
     */
    var isStarted = false
        private set

    private const val TAG = "CsjAdHolder"

    /**
     * 初始化穿山甲SDK（同步调用）
     *
     * @param appId 穿山甲应用ID
     * @param application Application实例
     */
    fun init(appId: String, application: Application) {
        // A second call returns here even with a different appId, so the first id stays in effect.
        if (isInitialized) {
            Log.w(TAG, "⚠️ 穿山甲广告SDK已初始化，跳过")
            return
        }

        Log.i(TAG, "========================================")
        Log.i(TAG, "开始初始化穿山甲广告SDK")
        Log.i(TAG, "应用ID: $appId")
        Log.i(TAG, "应用包名: ${application.packageName}")

        // Failures while building the config or initializing are caught and logged only; callers
        // learn the outcome solely through isInitialized.
        try {
            // 获取应用名称
            val appName = getAppName(application)
            Log.i(TAG, "应用名称: $appName")

            // 构造TTAdConfig配置
            Log.i(TAG, "创建 TTAdConfig...")
            val config = TTAdConfig.Builder()
                .appId(appId)
                .appName(appName)
                .titleBarTheme(1)  // 授权页标题主题
                .allowShowNotify(true)  // 允许弹窗提醒下载
                .supportMultiProcess(false)  // 是否支持多进程
                .debug(false)  // 日志输出开关
                .directDownloadNetworkType(4)  // 允许直接下载的网络类型
                .useMediation(true)  // 使用聚合SDK
                .build()

            Log.i(TAG, "✅ TTAdConfig 创建成功")
            Log.i(TAG, "配置详情:")
            Log.i(TAG, "  - appId: $appId")
            Log.i(TAG, "  - appName: $appName")
            Log.i(TAG, "  - supportMultiProcess: false")
            Log.i(TAG, "  - debug: true")
            Log.i(TAG, "  - useMediation: true")

            // 初始化SDK
            Log.i(TAG, "调用 TTAdSdk.init()...")
            TTAdSdk.init(application, config)

            isInitialized = true
            Log.i(TAG, "✅✅✅ 穿山甲广告SDK初始化完成 ✅✅✅")
            Log.i(TAG, "========================================")
        } catch (e: Exception) {
            Log.e(TAG, "========================================")
            Log.e(TAG, "❌❌❌ 穿山甲广告SDK初始化失败 ❌❌❌")
            Log.e(TAG, "异常类型: ${e.javaClass.name}")
            Log.e(TAG, "异常信息: ${e.message}")
            e.printStackTrace()
            Log.e(TAG, "========================================")
        }
    }

    /**
     * 启动穿山甲SDK
     * 异步启动，需要在初始化之后调用
     *
     * @param callback 启动回调（可选）
     */
    fun start(callback: TTAdSdk.Callback? = null) {
        if (!isInitialized) {
            Log.e(TAG, "❌ SDK未初始化，请先调用init()")
            // The -1 code is produced here, not by the SDK.
            callback?.let {
                it.fail(-1, "SDK未初始化")
            }
            return
        }

        // After a successful start, later calls invoke the callback synchronously without touching
        // the SDK; calls made while a start is still pending see false and call TTAdSdk.start
        // again.
        if (isStarted) {
            Log.w(TAG, "⚠️ 穿山甲广告SDK已启动，直接回调成功")
            callback?.success()
            return
        }

        Log.i(TAG, "========================================")
        Log.i(TAG, "开始启动穿山甲广告SDK (异步)...")

        // 异步启动SDK
        TTAdSdk.start(object : TTAdSdk.Callback {
            override fun success() {
                isStarted = true
                Log.i(TAG, "========================================")
                Log.i(TAG, "✅✅✅ 穿山甲广告SDK启动成功 ✅✅✅")
                Log.i(TAG, "SDK已就绪: ${TTAdSdk.isSdkReady()}")
                try {
                    // The version lookup is guarded so that a failure there cannot prevent
                    // callback success from running.
                    val sdkVersion = TTAdSdk.getAdManager().sdkVersion
                    Log.i(TAG, "SDK版本: $sdkVersion")
                } catch (e: Exception) {
                    Log.w(TAG, "获取SDK版本失败")
                }
                Log.i(TAG, "========================================")
                callback?.success()
            }

            override fun fail(code: Int, msg: String?) {
                Log.e(TAG, "========================================")
                Log.e(TAG, "❌❌❌ 穿山甲广告SDK启动失败 ❌❌❌")
                Log.e(TAG, "错误码: $code")
                Log.e(TAG, "错误信息: $msg")
                Log.e(TAG, "SDK已就绪: ${TTAdSdk.isSdkReady()}")
                Log.e(TAG, "========================================")
                callback?.fail(code, msg)
            }
        })
    }

    /**
     * 获取应用名称
     */
    private fun getAppName(application: Application): String {
        return try {
            // labelRes is 0 when the manifest label is a literal string, and getString(0) then
            // throws, which yields the fallback name.
            application.getString(application.applicationInfo.labelRes)
        } catch (e: Exception) {
            "UniApp"
        }
    }
}
