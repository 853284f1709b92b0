/*
 * Shows one drama for playback. onCreate reads dramaId, index, freeSet, unlockSet, rewardAdId and
 * enableRedPacket from the intent. It finishes at once when dramaId is not positive or the SDK has
 * not started; otherwise it places a DramaPlayerFragment built from those values into a container
 * inside a root FrameLayout. When enabled and a token is present, a RedPacketCountdownView is
 * layered over the player in the same root. A close callback held in the companion object is
 * invoked from the back key or from onDestroy of a finishing page, and cleared after each call.
 */
package io.dcloud.uniplugin.drama

import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXWidget
import io.dcloud.uniplugin.drama.utils.TokenUtils

/**
 * 短剧播放页Activity（包含红包组件）
 * 
 * 特点：
 * - 独立的播放页容器
 * - 使用自定义播放配置
 * - 管理Widget生命周期
 * - 内置红包功能
 */
class DramaPlayerActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "DramaPlayerActivity"
        
        // 关闭回调
        private var onCloseListener: (() -> Unit)? = null
        
        fun setOnCloseListener(listener: (() -> Unit)?) {
            onCloseListener = listener
        }
    }

    private var dramaWidget: IDJXWidget? = null
    private lateinit var container: FrameLayout
    /**
     * Stays null when the red packet is disabled or no token exists.
     */
    private var redPacketView: RedPacketCountdownView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "========== 短剧播放页启动 ==========")

        // 保存Activity引用到Router
        DJXRouterImpl.currentActivity = this

        // 创建根容器（支持多层级布局）
        val rootContainer = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // 重要：设置裁剪，确保子View可以超出边界
            clipChildren = false
            clipToPadding = false
        }

        // 创建容器（用于承载Fragment）
        container = FrameLayout(this).apply {
            id = View.generateViewId()
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        rootContainer.addView(container)

        // 获取传递的参数
        val dramaId = intent.getLongExtra("dramaId", 0L)
        val index = intent.getIntExtra("index", 1)
        val freeSet = intent.getIntExtra("freeSet", 5)
        val unlockSet = intent.getIntExtra("unlockSet", 2)
        val rewardAdId = intent.getStringExtra("rewardAdId")
        val enableRedPacket = intent.getBooleanExtra("enableRedPacket", true)

        Log.d(TAG, "播放参数: dramaId=$dramaId, index=$index, freeSet=$freeSet, " +
                "unlockSet=$unlockSet, rewardAdId=$rewardAdId, enableRedPacket=$enableRedPacket")

        if (dramaId <= 0) {
            Log.e(TAG, "❌ dramaId无效")
            finish()
            return
        }

        // 检查SDK是否已初始化
        if (DJXSdk.isStartSuccess()) {
            // ⭐ 使用自定义Fragment承载SDK的播放页
            val playerFragment = DramaPlayerFragment.newInstance(
                dramaId = dramaId,
                index = index,
                freeSet = freeSet,
                unlockSet = unlockSet,
                rewardAdId = rewardAdId
            )
            
            // The commit is scheduled rather than run here, so the fragment is attached after
            // setContentView below has put rootContainer on screen.
            supportFragmentManager.beginTransaction()
                .replace(container.id, playerFragment)
                .commitAllowingStateLoss()
            
            Log.d(TAG, "✅ 播放页Fragment已添加")
            
            // ⭐ 在Activity层级添加红包组件
            if (enableRedPacket) {
                // Added after the container, so the red packet draws above the player fragment.
                addRedPacketView(rootContainer, dramaId)
            }
        } else {
            Log.e(TAG, "❌ 短剧SDK未初始化，请先初始化SDK")
            finish()
        }
        
        // 设置根容器为Content View
        setContentView(rootContainer)
    }
    
    /**
     * 添加红包组件
     */
    private fun addRedPacketView(rootContainer: FrameLayout, dramaId: Long) {
        Log.d(TAG, "========== 添加红包View ==========")
        
        // 检查Token
        val hasToken = TokenUtils.hasToken(this)
        Log.d(TAG, "Token检查: hasToken=$hasToken")
        
        // Without a token no view is created, so redPacketView stays null and nothing is added.
        if (!hasToken) {
            Log.d(TAG, "⚠️ Token不存在，不展示红包功能")
            return
        }
        
        Log.d(TAG, "✅ Token验证通过")
        
        // 创建红包View
        redPacketView = RedPacketCountdownView(this).apply {
            clipChildren = false
            clipToPadding = false
            
            // 设置红包View布局参数（在播放页左上角）
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP or Gravity.START
                // 可以自定义边距
                topMargin = dpToPx(100)  // 距离顶部100dp
                leftMargin = dpToPx(20)  // 距离左侧20dp
            }
            this.layoutParams = layoutParams
            Log.d(TAG, "🎁 红包View布局参数已设置")
            
            // 初始化红包任务
            try {
                // A failing task start is only logged; the view is still added to the page.
                initRedPackTask()
                Log.d(TAG, "✅ 红包任务初始化成功")
            } catch (e: Exception) {
                Log.e(TAG, "❌ 红包任务初始化异常", e)
            }

            // 设置红包点击监听（可选）
            setOnRedPacketClickListener {
                Log.d(TAG, "🎁 用户点击红包: dramaId=$dramaId")
            }
        }
        
        // 添加到根容器
        redPacketView?.let {
            rootContainer.addView(it)
            Log.d(TAG, "✅ 红包View已添加到Activity层级")
        }
    }
    
    /**
     * dp转px
     */
    private fun dpToPx(dp: Int): Int {
        // Scales by the screen density and truncates, e.g. 100 dp at density 2.75 gives 275 px and
        // 20 dp gives 55 px.
        return (dp * resources.displayMetrics.density).toInt()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        dramaWidget?.destroy()
        redPacketView = null
        DJXRouterImpl.currentActivity = null
        Log.d(TAG, "短剧播放页已销毁")
        
        // A configuration change recreates the page without closing it, so only a finishing
        // page reports its close.
        if (!isFinishing) return
        // 触发关闭回调
        onCloseListener?.invoke()
        onCloseListener = null
    }
    
    override fun onBackPressed() {
        // 调用Widget的返回处理
        if (dramaWidget?.canBackPress() == false) {
            return
        }
        
        Log.d(TAG, "用户按返回键退出短剧播放页")
        
        // 触发关闭回调
        onCloseListener?.invoke()
        // Cleared here so that onDestroy, which follows this exit, does not fire it a second time.
        onCloseListener = null
        
        // By this point the listener has already run and been cleared, before the default back
        // handling finishes the page.
        super.onBackPressed()
    }
    
    /**
     * 重写onSaveInstanceState，避免恢复Fragment
     * 
     * 注意：Activity被系统杀掉重建时，FragmentManager会自动恢复之前保存的Fragment
     * 但我们不需要恢复，所以直接清空SavedState
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Runs after super so this null overwrites whatever super stored under the fragment state
        // key. The fragment library keeps that state in the saved state registry's bundle, so it is
        // removed there too.
        super.onSaveInstanceState(outState)
        // 不保存Fragment状态，避免被杀掉重建时恢复
        outState.putParcelable("android:support:fragments", null)
        // Skipped when the registry bundle is absent, in which case only the null written above
        // stands.
        outState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key")?.remove("android:support:fragments")
    }
}
