/*
 * Wraps the short-drama SDK in a singleton with no state of its own. init builds a config,
 * attaches a router for the SDK's login requests, and passes it to DJXSdk.init with an asset
 * settings file name. start is a separate call that asks DJXSdk to start and reports the outcome
 * through a callback, while isStartSuccess reads the status back from DJXSdk. The two widget
 * builders read free and unlock counts from DramaConfig and wrap the caller's listeners in logging
 * wrappers before asking the SDK factory for a widget.
 */
package io.dcloud.uniplugin.drama

import android.app.Application
import android.content.Context
import android.util.Log
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.DJXSdkConfig
import com.bytedance.sdk.djx.IDJXWidget
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaHomeListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDrawListener
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode
import com.bytedance.sdk.djx.params.DJXWidgetDramaHomeParams
import com.bytedance.sdk.djx.params.DJXWidgetDrawParams

/**
 * 短剧SDK单例管理
 */
object DJXHolder {
    private const val TAG = "DJXHolder"
    /**
     * DPHolder passes the same settings file name to its own SDK init.
     */
    private const val SDK_SETTINGS_CONFIG = "SDK_Setting_5762929.json"
    
    /**
     * 初始化短剧SDK
     */
    fun init(application: Application) {
        Log.i(TAG, "========== 初始化短剧SDK ==========")
        doInitTask(application)
    }
    
    /**
     * 执行初始化任务
     */
    private fun doInitTask(application: Application) {
        // Any exception from building the config or from DJXSdk.init is logged and swallowed, so
        // init never throws and gives the caller no result; the outcome shows up later through
        // start or isStartSuccess.
        try {
            // 1. 读取配置文件并初始化SDK
            val djxSdkConfig = DJXSdkConfig.Builder()
                .debug(false)
                .newUser(true)
                .build()
            // DJXRouterImpl answers the SDK's login requests with a confirmation dialog on the
            // Activity stored in its companion.
            djxSdkConfig.setRouter(DJXRouterImpl())
            DJXSdk.init(application, SDK_SETTINGS_CONFIG, djxSdkConfig)
            
            Log.i(TAG, "✅ 短剧SDK init调用成功")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 初始化短剧SDK异常", e)
        }
    }
    
    /**
     * 启动短剧SDK，结果通过callback返回
     */
    fun start(callback: ((Boolean, String?) -> Unit)?) {
        Log.i(TAG, "========== 启动短剧SDK ==========")
        try {
            DJXSdk.start { isSuccess, message, error ->
                Log.d(TAG, "短剧SDK启动结果: isSuccess=$isSuccess, message=$message, error=$error")
                
                // The SDK's message wins when it is non-null. Otherwise success gives a fixed text
                // and failure gives error.toString(), or a fixed failure text when error is also
                // null; for example, isSuccess=false, message=null, error=null yields "启动失败".
                val msg = message ?: if (isSuccess) "启动成功" else (error?.toString() ?: "启动失败")
                
                if (isSuccess) {
                    Log.i(TAG, "✅ 短剧SDK启动成功")
                } else {
                    Log.e(TAG, "❌ 短剧SDK启动失败: $msg")
                }
                
                callback?.invoke(isSuccess, msg)
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ 启动短剧SDK异常", e)
            // If DJXSdk.start itself throws, the callback still gets an answer: false plus the
            // exception message.
            callback?.invoke(false, "启动异常: ${e.message}")
        }
    }
    
    /**
     * 获取SDK版本
     */
    fun getVersion(): String {
        return try {
            // A null version and a failed call both become "unknown", so callers always get a
            // non-null string.
            DJXSdk.getVersion() ?: "unknown"
        } catch (e: Exception) {
            Log.e(TAG, "获取SDK版本失败", e)
            "unknown"
        }
    }
    
    /**
     * 检查SDK是否启动成功
     */
    fun isStartSuccess(): Boolean {
        return try {
            // Any exception while asking the SDK is treated as not started.
            DJXSdk.isStartSuccess()
        } catch (e: Exception) {
            Log.e(TAG, "检查SDK启动状态失败", e)
            false
        }
    }
    
    /**
     * 创建短剧Draw流Widget
     */
    fun loadDramaDraw(
        context: Context,
        dramaListener: IDJXDramaListener? = null,
        drawListener: IDJXDrawListener? = null
    ): IDJXWidget {
        Log.i(TAG, "加载短剧Draw流Widget...")
        
        // Both counts are read from DramaConfig on each call instead of being cached here.
        val dramaFreeSet = DramaConfig.getDramaFreeSet(context)
        val dramaUnlockSet = DramaConfig.getDramaUnlockSet(context)
        
        // The caller's listeners may be null: the wrappers then only log. The drama listener is
        // attached to the detail config, and the draw listener to the widget itself.
        return DJXSdk.factory().createDraw(
            DJXWidgetDrawParams.obtain()
                .adOffset(0)  // 广告位置偏移
                .drawContentType(1)
                .drawChannelType(1)
                .hideClose(true, null)  // 隐藏关闭按钮
                .hideChannelName(false)  // 显示频道名称
                .detailConfig(
                    DJXDramaDetailConfig.obtain(
                        DJXDramaUnlockAdMode.MODE_COMMON,
                        dramaFreeSet,
                        DefaultDramaUnlockListener(dramaUnlockSet, null)
                    ).listener(DefaultDramaListener(dramaListener))
                )
                .listener(DefaultDrawListener(drawListener))
        )
    }
    
    /**
     * 创建剧场首页Widget
     */
    fun loadDramaHome(
        context: Context,
        listener: IDJXDramaHomeListener? = null
    ): IDJXWidget {
        Log.i(TAG, "加载剧场首页Widget...")
        
        val dramaFreeSet = DramaConfig.getDramaFreeSet(context)
        val dramaUnlockSet = DramaConfig.getDramaUnlockSet(context)
        
        // Builds the same detail config as loadDramaDraw but attaches no drama listener to it;
        // only the home listener is wrapped.
        return DJXSdk.factory().createDramaHome(
            DJXWidgetDramaHomeParams.obtain(
                DJXDramaDetailConfig.obtain(
                    DJXDramaUnlockAdMode.MODE_COMMON,
                    dramaFreeSet,
                    DefaultDramaUnlockListener(dramaUnlockSet, null)
                )
            )
                .showBackBtn(false)  // 不显示返回按钮
                .listener(DefaultDramaHomeListener(listener))
        )
    }
}
