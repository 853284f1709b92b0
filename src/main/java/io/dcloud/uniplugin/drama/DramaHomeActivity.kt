/*
 * Hosts the SDK's drama home widget full-screen. onCreate makes a FrameLayout with a generated id
 * the content view. Only if DJXSdk reports a successful start does initDramaHome build a detail
 * config from DramaConfig, wrap it in home params, get a widget from the SDK factory and place the
 * widget's fragment into that container. Any failure on that path ends the activity with finish().
 * The widget is kept so back handling and onDestroy can reach it, and the activity publishes
 * itself as DJXRouterImpl.currentActivity for its lifetime.
 */
package io.dcloud.uniplugin.drama

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXWidget
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode
import com.bytedance.sdk.djx.params.DJXWidgetDramaHomeParams

/**
 * 短剧聚合页Activity
 * 
 * 特点：
 * - 独立的聚合页容器
 * - 使用默认播放配置
 * - 管理Widget生命周期
 */
class DramaHomeActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "DramaHomeActivity"
    }

    /**
     * Null until initDramaHome creates a widget; every use goes through a safe call, so after a
     * failed init, back handling and destroy do nothing with it.
     */
    private var dramaWidget: IDJXWidget? = null
    private lateinit var container: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "========== 短剧聚合页启动 ==========")

        // 保存Activity引用到Router
        DJXRouterImpl.currentActivity = this

        // 创建容器（用于承载Fragment）
        container = FrameLayout(this).apply {
            id = View.generateViewId()
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        // The container is attached before initDramaHome runs, so the fragment transaction that
        // targets its id finds it in the view hierarchy.
        setContentView(container)

        // 检查SDK是否已初始化
        if (DJXSdk.isStartSuccess()) {
            initDramaHome()
        } else {
            Log.e(TAG, "❌ 短剧SDK未初始化，请先初始化SDK")
            finish()
        }
    }

    private fun initDramaHome() {
        try {
            // 从DramaConfig读取配置
            val freeSet = DramaConfig.getDramaFreeSet(this)
            // freeSet goes straight into the SDK detail config, while unlockSet is passed only to
            // DefaultDramaUnlockListener.
            val unlockSet = DramaConfig.getDramaUnlockSet(this)
            
            Log.d(TAG, "使用配置: freeSet=$freeSet, unlockSet=$unlockSet")

            // 配置解锁广告模式（使用默认配置）
            val config = DJXDramaDetailConfig.obtain(
                DJXDramaUnlockAdMode.MODE_COMMON,
                freeSet,
                DefaultDramaUnlockListener(unlockSet)
            )

            // 配置聚合页参数（默认类型 + 显示返回按钮）
            val params = DJXWidgetDramaHomeParams.obtain(config)
                .showBackBtn(true)  // 显示返回按钮
                .listener(DefaultDramaHomeListener())

            // 创建聚合页Widget
            dramaWidget = DJXSdk.factory().createDramaHome(params)

            // 获取Widget的Fragment并添加到容器
            dramaWidget?.let { widget ->
                val fragment = widget.fragment
                // A widget without a fragment has nothing to show, so the page closes instead of
                // staying blank.
                if (fragment != null) {
                    supportFragmentManager.beginTransaction()
                        .replace(container.id, fragment)
                        .commitAllowingStateLoss()
                    Log.d(TAG, "✅ 短剧聚合页初始化成功")
                } else {
                    Log.e(TAG, "❌ Widget的Fragment为null")
                    finish()
                }
            } ?: run {
                Log.e(TAG, "❌ 创建短剧聚合页Widget失败")
                finish()
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ 初始化短剧聚合页异常", e)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        dramaWidget?.destroy()
        DJXRouterImpl.currentActivity = null
        Log.d(TAG, "短剧聚合页已销毁")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // 不保存Fragment状态：重建时onCreate会新建Widget和Fragment，旧的容器id已不存在
        outState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key")?.remove("android:support:fragments")
    }

    override fun onBackPressed() {
        // 调用Widget的返回处理
        if (dramaWidget?.canBackPress() == false) {
            return
        }
        super.onBackPressed()
    }
}
