package io.dcloud.uniplugin.drama

import android.app.Application
import android.util.Log
import com.bytedance.sdk.nov.NovSdk
import com.bytedance.sdk.nov.NovSdkConfig

/**
 * 短故事SDK单例管理
 */
object NovHolder {
    private const val TAG = "NovHolder"
    /**
     * The same settings asset name DJXHolder and DPHolder pass to their SDKs.
     */
    private const val SDK_SETTINGS_CONFIG = "SDK_Setting_5762929.json"

    // 启动中等待结果的回调；非空表示SDK正在启动
    private var pending: MutableList<((Boolean, String?) -> Unit)?>? = null

    /**
     * 初始化短故事SDK（只init，打开短故事时再start）
     */
    fun init(application: Application) {
        Log.i(TAG, "========== 初始化短故事SDK ==========")
        // Like DJXHolder, failures are logged and swallowed; start's callback reports them.
        try {
            val config = NovSdkConfig.Builder()
                .debug(false)
                .build()
            NovSdk.init(application, SDK_SETTINGS_CONFIG, config)
            Log.i(TAG, "✅ 短故事SDK init调用成功")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 初始化短故事SDK异常", e)
        }
    }

    /**
     * 启动短故事SDK，结果通过callback返回
     *
     * The SDK is started once: after a success the callback gets true at once, and callers that
     * arrive while a start runs get that start's result. After a failure the next call tries again.
     */
    @Synchronized
    fun start(callback: ((Boolean, String?) -> Unit)?) {
        Log.i(TAG, "========== 启动短故事SDK ==========")
        if (isStartSuccess()) {
            callback?.invoke(true, "已启动")
            return
        }
        pending?.let {
            Log.d(TAG, "短故事SDK正在启动，等待结果")
            it.add(callback)
            return
        }
        val waiting = mutableListOf(callback)
        pending = waiting
        try {
            NovSdk.start { isSuccess, message ->
                val msg = message ?: if (isSuccess) "启动成功" else "启动失败"
                if (isSuccess) {
                    Log.i(TAG, "✅ 短故事SDK启动成功")
                } else {
                    Log.e(TAG, "❌ 短故事SDK启动失败: $msg")
                }
                synchronized(this) { pending = null }
                waiting.forEach { it?.invoke(isSuccess, msg) }
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ 启动短故事SDK异常", e)
            pending = null
            waiting.forEach { it?.invoke(false, "启动异常: ${e.message}") }
        }
    }

    /**
     * 检查SDK是否启动成功
     */
    fun isStartSuccess(): Boolean {
        return try {
            NovSdk.isStartSuccess()
        } catch (e: Exception) {
            Log.e(TAG, "检查SDK启动状态失败", e)
            false
        }
    }
}
