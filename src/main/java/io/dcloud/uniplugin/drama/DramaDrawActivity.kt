/*
 * Hosts the SDK's swipe-through drama feed on a full-screen page, with an optional banner strip
 * below it and, through the feed's custom-view hook, an optional red packet countdown and a
 * channel tab bar laid over the feed. onCreate builds the layout and reads the feature switches
 * from the intent. Once the SDK reports a successful start, initDramaDraw builds the widget from
 * intent extras and DramaConfig values and puts the widget's fragment into the feed container. The
 * createCustomView override passed to the draw listener routes to createCustomViews, which reads
 * the intent again along with the red packet switch set in onCreate. Any failure on the way
 * finishes the page. DJXRouterImpl.currentActivity points at this page from onCreate until
 * onDestroy.
 */
package io.dcloud.uniplugin.drama

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXWidget
import com.bytedance.sdk.djx.interfaces.listener.IDJXDrawListener
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode
import com.bytedance.sdk.djx.params.DJXWidgetDrawParams

import io.dcloud.uniplugin.drama.redpack.DramaRedPackApi
import io.dcloud.uniplugin.drama.redpack.DramaRedPackManager
import io.dcloud.uniplugin.drama.utils.TokenUtils

import java.util.concurrent.ConcurrentHashMap

/**
 * 短剧滑滑流Activity
 *
 * 使用官方DrawFragment
 * 包含：限时红包倒计时
 *
 * 功能：
 * - 支持短剧滑滑流展示
 * - 使用官方 IDJXWidget 管理生命周期
 * - 支持双击返回键退出
 */
class DramaDrawActivity : AppCompatActivity() {

    /**
     * Holds state that outlives each page: a listener that is set and never fired and cleared by a
     * page stays set for the next page that opens.
     */
    companion object {
        /**
         * This lives in the companion object, so it is shared by every instance of this activity
         * rather than held per screen. DramaContainerActivity, the page openDramaDraw opens, fires it too.
         */
        internal var onCloseListener: (() -> Unit)? = null
        private val TAG = "DramaDrawActivity"

        /**
         * Replaces any listener already set; passing null removes it.
         */
        fun setOnCloseListener(listener: (() -> Unit)?) {
            onCloseListener = listener
        }

        // 红包进度记录
        private val redPacketStateMap = ConcurrentHashMap<String, Float>()
    }

    /**
     * Hosts the widget fragment, and initDramaDraw's fragment transaction targets this container's
     * generated id.
     */
    private lateinit var container: FrameLayout
    /**
     * Sits below the feed and stays GONE unless loadBannerAd shows it.
     */
    private lateinit var bannerContainer: FrameLayout
    /**
     * Stays null when the SDK check fails, when createDraw returns null or when building the
     * widget throws; onBackPressed then treats back as free to exit, and onDestroy skips destroy.
     */
    private var dramaWidget: IDJXWidget? = null
    /**
     * Elapsed-realtime millis of the last back press that refreshed the feed; starting at -1 makes
     * the first gap currentTime + 1, which exceeds 3000 once the device has been up more than
     * about 3 s.
     */
    private var lastBackTime = -1L

    /**
     * Both switches are overwritten from the intent in onCreate before initDramaDraw runs; the red
     * packet switch is read again each time custom views are built.
     */
    private var enableRedPacket: Boolean = true  // 是否启用红包倒计时功能
    private var enableBanner: Boolean = true     // 是否启用Banner广告功能

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The router reference is set before the SDK check, so even a page that closes at once
        // holds it until onDestroy clears it.
        Log.w(TAG, "========== 短剧滑滑流启动 ==========")

        // 记录当前Activity供路由使用
        DJXRouterImpl.currentActivity = this

        // 创建布局
        val rootLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }

        // A height of 0 with weight 1 lets the feed take whatever height the banner leaves; with
        // the banner GONE, the feed fills the screen.
        container = FrameLayout(this).apply {
            id = View.generateViewId()
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f  // 占据剩余空间
            )
        }

        bannerContainer = FrameLayout(this).apply {
            id = View.generateViewId()
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            visibility = View.GONE  // 初始隐藏
        }

        // The order of the addView calls places the banner below the feed.
        rootLayout.addView(container)
        rootLayout.addView(bannerContainer)
        setContentView(rootLayout)

        // 获取配置参数
        val dramaId = intent.getLongExtra("dramaId", 0L)
        // Both switches default to on when the extra is absent.
        enableRedPacket = intent.getBooleanExtra("enableRedPacket", true)
        enableBanner = intent.getBooleanExtra("enableBanner", true)

        // A missing or non-positive dramaId means no pinned drama; here it is only logged, and
        // initDramaDraw reads it again to pin it.
        if (dramaId > 0) {
            Log.w(TAG, "从指定短剧开始播放: dramaId=$dramaId")
        }

        if (enableRedPacket) {
            Log.w(TAG, "✅ 红包倒计时功能已启用")
        }

        if (enableBanner) {
            Log.w(TAG, "✅ Banner广告功能已启用")
        }

        // 检查SDK是否已初始化
        if (!DJXSdk.isStartSuccess()) {
            // onDestroy still runs after this finish, clearing the router reference and, because
            // the page is finishing, firing the close listener.
            Log.e(TAG, "❌ 短剧SDK未初始化，请先初始化SDK")
            finish()
            return
        }

        // 初始化短剧滑滑流
        initDramaDraw()
    }

    /**
     * Every path that ends without an attached fragment calls finish, including any exception
     * thrown while building the params or the widget.
     */
    private fun initDramaDraw() {
        try {
            // 获取配置参数
            val drawChannelType = intent.getIntExtra("drawChannelType", 1)
            val hideLikeButton = intent.getBooleanExtra("hideLikeButton", false)
            val hideFavorButton = intent.getBooleanExtra("hideFavorButton", false)
            val hideDramaInfo = intent.getBooleanExtra("hideDramaInfo", false)
            val hideDramaEnter = intent.getBooleanExtra("hideDramaEnter", false)
            val hideClose = intent.getBooleanExtra("hideClose", false)
            val adOffset = intent.getIntExtra("adOffset", 0)
            val dramaFree = intent.getIntExtra("dramaFree", 1)

            Log.w(TAG, "滑滑流配置参数:")
            Log.w(TAG, "  drawChannelType: $drawChannelType")
            Log.w(TAG, "  hideLikeButton: $hideLikeButton")
            Log.w(TAG, "  hideFavorButton: $hideFavorButton")
            Log.w(TAG, "  hideDramaInfo: $hideDramaInfo")
            Log.w(TAG, "  hideDramaEnter: $hideDramaEnter")

            // 从配置文件读取剧场设置
            val freeSet = DramaConfig.getDramaFreeSet(this)
            // freeSet goes to DJXDramaDetailConfig.obtain and unlockSet to
            // DefaultDramaUnlockListener; both come from DramaConfig, not from the intent.
            val unlockSet = DramaConfig.getDramaUnlockSet(this)
            Log.w(TAG, "使用配置: freeSet=$freeSet, unlockSet=$unlockSet")

            // 构建广告配置
            val detailConfig = DJXDramaDetailConfig.obtain(
                DJXDramaUnlockAdMode.MODE_COMMON,
                freeSet,
                DefaultDramaUnlockListener(unlockSet, null)
            )

            // 创建官方滑滑流Draw Widget
            val drawParams = DJXWidgetDrawParams.obtain()
                .adOffset(adOffset)
                .drawContentType(1)
                .drawChannelType(drawChannelType)
                .hideChannelName(drawChannelType == 1 || drawChannelType == 2)
                .hideLikeButton(hideLikeButton)
                .hideFavorButton(hideFavorButton)
                .hideDramaInfo(hideDramaInfo)
                .hideDramaEnter(hideDramaEnter)
                .dramaFree(dramaFree)
                .hideClose(hideClose, null)
                .detailConfig(detailConfig)
                .listener(DefaultDrawListener(object : IDJXDrawListener() {

                // 创建自定义View（红包倒计时、频道Tabs）
                override fun createCustomView(viewGroup: ViewGroup?, data: Map<String, Any>?): View? {
                    // createCustomViews returns null when either argument is null.
                    return createCustomViews(viewGroup, data)
                }
            }))

            // 置顶短剧ID（可选，只在提供时生效）
            val dramaId = intent.getLongExtra("dramaId", 0L)
            // Only positive ids are pinned; the default 0 leaves the feed order to the SDK.
            if (dramaId > 0) {
                drawParams.topDramaId(dramaId)
                Log.w(TAG, "  置顶短剧ID: $dramaId")
            }

            val widget = DJXSdk.factory().createDraw(drawParams)
            dramaWidget = widget
            if (widget == null) {
                Log.e(TAG, "❌ 创建短剧滑滑流Widget失败")
                finish()
                return
            }

            // 使用官方Widget的Fragment
            val fragment = widget.fragment
            // With no fragment there is nothing to show, so the page finishes;
            // commitAllowingStateLoss lets the replace go through even after the state has been
            // saved.
            if (fragment != null) {
                supportFragmentManager.beginTransaction()
                    .replace(container.id, fragment)
                    .commitAllowingStateLoss()
                Log.w(TAG, "✅ 短剧滑滑流初始化成功")

                // 加载Banner广告
                if (enableBanner) {
                    // The banner is requested only after the feed fragment is in place, so a
                    // failed init never shows it.
                    loadBannerAd()
                }
            } else {
                Log.e(TAG, "❌ Widget的Fragment为null")
                finish()
            }

        } catch (e: Exception) {
            Log.e(TAG, "❌ 初始化短剧滑滑流异常", e)
            finish()
        }
    }

    /**
     * Runs on every destroy, configuration changes included, so the red packet manager is reset
     * and the widget destroyed each time, while the close listener fires only when the page is
     * finishing.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.w(TAG, "========== 短剧滑滑流销毁 ==========")

        // 停止红包任务
        try {
            val redPackManager = DramaRedPackManager.getInstance(this)
            redPackManager.reset()
            Log.w(TAG, "✅ 红包任务已停止")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 停止红包任务异常", e)
        }

        // 销毁Banner广告
        if (enableBanner && ::bannerContainer.isInitialized) {
            // isInitialized guards the lateinit field; enableBanner holds the value read from the
            // intent in onCreate.
            CsjAdBannerUtil.destroy(bannerContainer)
        }

        // 销毁Widget
        dramaWidget?.destroy()

        // ⚠️ 清理 currentActivity 引用，避免内存泄漏
        DJXRouterImpl.currentActivity = null
        Log.w(TAG, "短剧滑滑流已销毁")

        // A configuration change recreates the page without closing it, so only a finishing
        // page reports its close.
        if (!isFinishing) return
        // 触发关闭回调
        onCloseListener?.invoke()
        onCloseListener = null
    }

    /**
     * The first press refreshes the feed and a second press within 3000 ms exits. With presses at
     * 10000 and 12500 ms the gap is 2500, so the page exits; with presses at 10000 and 14000 ms
     * the gap is 4000, so the feed refreshes again and the window restarts. When the widget exists
     * and canBackPress is false, the press does nothing here.
     */
    override fun onBackPressed() {
        if (dramaWidget == null || dramaWidget?.canBackPress() == true) {
            val currentTime = SystemClock.elapsedRealtime()
            if (currentTime - lastBackTime <= 3000) {
                Log.w(TAG, "用户按返回键退出短剧滑滑流")
                onCloseListener?.invoke()
                // Cleared so that onDestroy, which follows this exit, does not fire it again.
                onCloseListener = null
                super.onBackPressed()
            } else {
                lastBackTime = currentTime
                dramaWidget?.backRefresh()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // After super has saved its state, the fragments entry is overwritten with null, and removed
        // from the saved state registry's bundle where the fragment library keeps it. This keeps a
        // recreated activity from restoring the SDK fragment, since onCreate always builds a fresh
        // widget and fragment.
        super.onSaveInstanceState(outState)
        // 不保存Fragment状态，避免重建时恢复Fragment
        outState.putParcelable("android:support:fragments", null)
        outState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key")?.remove("android:support:fragments")
    }

    /**
     * 创建自定义View容器（包含红包倒计时）
     */
    private fun createCustomViews(viewGroup: ViewGroup?, data: Map<String, Any>?): View? {
        // With both arguments present, a container is always returned; it is empty when no red
        // packet view is made and the channel is not 1.
        if (viewGroup == null) return null
        if (data == null) return null

        Log.w(TAG, "========== 创建自定义View容器 ==========")

        // 创建容器，允许子View超出边界
        val container = FrameLayout(viewGroup.context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // 关键：禁止裁剪子View
            clipChildren = false
            clipToPadding = false
        }

        // 1. 添加限时红包倒计时（如果启用）
        if (enableRedPacket) {
            // The red packet view is added first, so the tab bar added after it draws above it
            // where they overlap.
            createRedPacketView(viewGroup, data)?.let {
                container.addView(it)
                Log.w(TAG, "✅ 已添加红包倒计时View")
            }
        }

        // 2. 添加频道切换Tabs（仅在推荐频道显示，即 drawChannelType=1）
        val drawChannelType = intent.getIntExtra("drawChannelType", 1)
        // Read from the intent on each call rather than stored, with the same default of 1 that
        // initDramaDraw uses.
        if (drawChannelType == 1) {
            createChannelTabs(viewGroup, data)?.let {
                container.addView(it)
                Log.w(TAG, "✅ 已添加频道切换Tabs")
            }
        }

        return container
    }

    /**
     * 创建频道切换Tabs View（推荐/剧场）
     */
    private fun createChannelTabs(viewGroup: ViewGroup?, data: Map<String, Any>?): View? {
        // data is checked for null but not otherwise read when building the tabs.
        if (viewGroup == null) return null
        if (data == null) return null

        Log.w(TAG, "========== 创建频道切换Tabs ==========")

        val tabsView = ChannelTabsView(viewGroup.context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // 放在顶部中央
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                // dpToPx(0) is 0 at any density.
                topMargin = dpToPx(0)  // 顶部边距为0
            }

            setOnTabSelectedListener { tab ->
                Log.w(TAG, "🎬 用户切换频道: ${if (tab == 0) "推荐" else "剧场"}")
                onChannelTabSelected(tab)
            }
        }

        Log.w(TAG, "✅ 频道切换Tabs创建完成")
        return tabsView
    }

    /**
     * 处理频道切换
     */
    private fun onChannelTabSelected(tab: Int) {
        // Values other than 0 and 1 fall through without action.
        when (tab) {
            0 -> {
                // 滑滑流推荐频道 - 用户已在滑滑流中，无需操作
                Log.w(TAG, "切换到推荐频道 - 已在推荐流中，无需操作")
            }
            1 -> {
                // 切换到剧场频道 - 启动剧场聚合页
                Log.w(TAG, "切换到剧场频道 - 打开原生聚合页")
                // Starts the aggregation page on top of this one; this page is not finished and
                // stays in the back stack.
                openDramaHome()
            }
        }
    }

    /**
     * 打开短剧聚合页
     */
    private fun openDramaHome() {
        try {
            val intent = Intent(this, DramaHomeActivity::class.java)
            startActivity(intent)
            Log.w(TAG, "✅ 已启动短剧聚合页")
        } catch (e: Exception) {
            // A failed start is only logged, and the user stays on the feed.
            Log.e(TAG, "❌ 启动短剧聚合页失败", e)
        }
    }

    /**
     * 创建限时红包倒计时View
     */
    private fun createRedPacketView(viewGroup: ViewGroup?, data: Map<String, Any>?): View? {
        // 打印调用堆栈
        Log.w(TAG, "========== 创建红包倒计时View ==========")
        Log.w(TAG, "📍 调用堆栈:")
        // The first 8 frames are logged before any null check, so they appear even when this
        // method then returns null.
        Thread.currentThread().stackTrace.take(8).forEach { element ->
            Log.w(TAG, "  at ${element.className}.${element.methodName}(${element.fileName}:${element.lineNumber})")
        }

        // Gates follow in order: the arguments, the package check, a stored token, and a drama_id
        // entry in data; the first that fails returns null and no countdown is added.
        if (viewGroup == null) return null
        if (data == null) return null

        // ✅ 白名单验证：只在支持的包名中展示红包
        if (!DramaRedPackApi.isValidPackage(packageName)) {
            Log.w(TAG, "⚠️ 当前包名不支持红包功能: $packageName")
            return null
        }

        // ✅ 检查Token是否存在
        if (!TokenUtils.hasToken(this)) {
            Log.w(TAG, "⚠️ Token不存在，不展示红包功能")
            return null
        }

        // A value of any type is accepted through toString; a missing key returns null rather than
        // an empty id.
        val dramaId = data["drama_id"]?.toString() ?: return null

        Log.w(TAG, "🎁 创建红包倒计时View: dramaId=$dramaId")
        Log.w(TAG, "🎁 短剧信息: $data")

        // initRedPackTask runs once for each view created, and onDestroy resets the shared
        // manager.
        return RedPacketCountdownView(viewGroup.context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.START or Gravity.TOP
                // At a density of 2.75, 80dp gives 220px and 20dp gives 55px.
                topMargin = dpToPx(80)  // 距离顶部80dp，避免遮挡Tab切换器
                leftMargin = dpToPx(20)  // 距离左侧20dp
            }

            // 初始化红包任务
            initRedPackTask()

            // 设置点击监听
            setOnRedPacketClickListener {
                // The click handler only logs the drama id.
                Log.w(TAG, "🎁 用户点击红包: dramaId=$dramaId")
            }

            Log.w(TAG, "✅ 红包倒计时View创建完成")
        }
    }

    /**
     * dp转px工具方法
     */
    private fun dpToPx(dp: Int): Int {
        // The result is truncated toward zero: 3dp at a density of 2.75 is 8.25, which gives 8px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * 加载Banner广告（穿山甲Banner）
     */
    private fun loadBannerAd() {
        // The container is made visible before load is called, and only an exception thrown by
        // that call hides it again.
        try {
            Log.w(TAG, "========== 开始加载Banner广告 ==========")

            // 显示Banner容器
            bannerContainer.visibility = View.VISIBLE

            // 使用Banner广告
            CsjAdBannerUtil.load(bannerContainer)

            Log.w(TAG, "✅ Banner广告加载请求已发送")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 加载Banner广告异常", e)
            // 加载失败时隐藏容器
            bannerContainer.visibility = View.GONE
        }
    }
}
