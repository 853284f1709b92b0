/*
 * Initializes and starts the short-video SDK in one step, and lets other code wait for the start
 * result. init checks a flag to skip repeats, stores the Application, builds a config with a
 * privacy controller that reports teenager mode off, then calls DPSdk.init followed by
 * DPSdk.start. The start callback records the result and drains the waiting listeners under the
 * list's lock. addStartListener either answers at once after a successful start or queues the
 * listener. Two views of start state exist: the local flag read by isStartSuccess, and DPSdk's own
 * flag read by isSDKStarted and start.
 */
package io.dcloud.uniplugin.drama

import android.app.Application
import android.util.Log
import com.bytedance.sdk.dp.DPSdk
import com.bytedance.sdk.dp.DPSdkConfig
import com.bytedance.sdk.dp.DPWidgetDrawParams
import com.bytedance.sdk.dp.IDPPrivacyController
import com.bytedance.sdk.dp.IDPWidget

/**
 * 小视频SDK单例管理
 */
object DPHolder {
    private const val TAG = "DPHolder"
    /**
     * This is the same settings file name that DJXHolder passes to its SDK.
     */
    private const val SDK_SETTINGS_CONFIG = "SDK_Setting_5762929.json"
    
    // 保存Application实例（用于getApplication()）
    @Volatile
    private var appInstance: Application? = null
    
    // 标记SDK是否已初始化（防止重复初始化）
    @Volatile
    private var isInitialized = false
    
    // 启动监听器列表
    private val startListeners = mutableListOf<(Boolean) -> Unit>()
    
    // 启动状态
    private var isStartSuccess = false
    
    /**
     * SDK是否启动成功
     */
    fun isStartSuccess(): Boolean = isStartSuccess
    
    /**
     * 获取Application实例
     */
    fun getApplication(): Application? = appInstance
    
    /**
     * 添加SDK启动监听器
     * @param listener 启动完成回调 (success: Boolean)
     */
    fun addStartListener(listener: (Boolean) -> Unit) {
        // The start callback drains the list under this same lock, so adding and draining never
        // interleave.
        synchronized(startListeners) {
            // If start has not succeeded yet, including after a failed start, the listener is
            // queued and runs only when a later start callback drains the list.
            if (isStartSuccess) {
                // 如果已经启动成功，立即回调
                listener(true)
            } else {
                // 否则加入监听器列表
                startListeners.add(listener)
            }
        }
    }
    
    /**
     * 移除SDK启动监听器
     */
    fun removeStartListener(listener: (Boolean) -> Unit) {
        synchronized(startListeners) {
            // Removal matches by equality, so the caller must pass the same function object it
            // added.
            startListeners.remove(listener)
        }
    }
    
    /**
     * 初始化并启动小视频SDK
     * 
     * ✅ 直接连续调用init和start
     * ✅ 监听start回调，供业务层使用
     * ✅ 防止重复初始化（静默处理）
     */
    fun init(application: Application) {
        // Once init has gone through, later calls return here and keep the first Application.
        if (isInitialized) {
            Log.w(TAG, "⚠️ SDK已初始化，跳过重复初始化")
            return
        }
        
        Log.i(TAG, "========== 初始化并启动小视频SDK ==========")
        // The Application is stored before the SDK calls, so getApplication returns it even if
        // init then throws.
        appInstance = application
        
        // 执行init和start
        doInitAndStartTask(application)
    }
    
    /**
     * 执行init和start任务
     */
    private fun doInitAndStartTask(application: Application) {
        try {
            // 1. 初始化SDK
            val config = DPSdkConfig.Builder()
                .debug(false)
                .disableABTest(false)
                .newUser(false)
                .aliveSeconds(0)
                .luckConfig(DPSdkConfig.LuckConfig()
                    .application(application)
                    .enableLuck(false))  // 关闭幸运功能
                .build()
                
            // Only teenager mode is overridden, and it always reports false.
            config.setPrivacyController(object : IDPPrivacyController() {
                override fun isTeenagerMode(): Boolean = false
            })
            
            DPSdk.init(application, SDK_SETTINGS_CONFIG, config)
            // The flag is set only after DPSdk.init returns. If init throws, the catch resets it
            // so a later init can retry.
            isInitialized = true
            Log.i(TAG, "✅ 小视频SDK init调用成功，等待start回调...")
            
            // 2. 启动SDK
            DPSdk.start { success, message ->
                isStartSuccess = success
                // The local flag has already been set from the callback's result before this log
                // line.
                Log.d(TAG, "小视频SDK启动回调: isSuccess=$success, message=$message")
                
                if (success) {
                    Log.i(TAG, "✅ 小视频SDK init+start连续调用成功（参考官方demo）")
                } else {
                    Log.e(TAG, "❌ 小视频SDK启动失败: $message")
                }
                
                // 触发所有等待的监听器
                synchronized(startListeners) {
                    // Each listener runs while the lock is held. A throwing listener is logged and
                    // does not stop the rest.
                    startListeners.forEach { listener ->
                        try {
                            listener(success)
                        } catch (e: Exception) {
                            Log.e(TAG, "监听器回调异常", e)
                        }
                    }
                    // Clearing the list after the drain means each queued listener is called once.
                    startListeners.clear()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ 初始化小视频SDK异常", e)
            isInitialized = false
        }
    }
    
    /**
     * 启动SDK（已弃用，SDK在init中自动启动），仅返回当前启动状态
     */
    fun start(callback: ((Boolean, String) -> Unit)?) {
        // This method never starts the SDK; it only reports DPSdk's own start state through the
        // callback.
        Log.w(TAG, "========================================")
        Log.w(TAG, "⚠️ start()方法已废弃")
        Log.w(TAG, "新策略：SDK已在init时自动启动（参考官方demo）")
        Log.w(TAG, "========================================")
        
        // 如果SDK已经启动成功，直接返回成功
        if (DPSdk.isStartSuccess()) {
            Log.d(TAG, "✅ SDK已启动，直接返回成功")
            callback?.invoke(true, "SDK已启动")
            return
        }
        
        // 如果SDK未启动，返回错误
        Log.e(TAG, "❌ SDK未启动，可能初始化失败")
        callback?.invoke(false, "SDK未启动，可能初始化失败")
    }
    
    /**
     * 获取SDK版本
     */
    fun getVersion(): String {
        return try {
            // As in DJXHolder, a null version and a failed call both become "unknown".
            DPSdk.getVersion() ?: "unknown"
        } catch (e: Exception) {
            Log.e(TAG, "获取SDK版本失败", e)
            "unknown"
        }
    }
    
    /**
     * 检查SDK是否启动成功
     */
    fun isSDKStarted(): Boolean {
        return try {
            // This reads the SDK's own state, not the local flag that isStartSuccess returns, so
            // the two can differ before the start callback runs.
            DPSdk.isStartSuccess()
        } catch (e: Exception) {
            Log.e(TAG, "检查SDK启动状态失败", e)
            false
        }
    }
    
    /**
     * 创建Draw流Widget
     */
    fun buildDrawWidget(): IDPWidget {
        Log.i(TAG, "创建小视频Draw流Widget...")
        
        // No listener is attached to this widget, so its events are neither logged nor forwarded.
        return DPSdk.factory().createDraw(
            DPWidgetDrawParams.obtain()
                // 基础配置
                .drawContentType(1)
                .adOffset(0)  // 广告位置偏移量
                
                // 交互配置
                .hideClose(false, null)  // 不隐藏关闭按钮
                .enableRefresh(true)  // 允许Draw内部刷新
                .progressBarStyle(1)  // 进度条样式
        )
    }
}
