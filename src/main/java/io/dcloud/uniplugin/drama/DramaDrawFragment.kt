/*
 * Embeds a third-party short-drama swipe feed in a plain Fragment. onCreateView builds an empty
 * full-screen FrameLayout, and onViewCreated confirms the DJX SDK has started. initDramaDraw then
 * turns the arguments Bundle into widget parameters and commits the widget's own fragment into
 * that container as a child. For each video the SDK calls createCustomViews, which overlays an
 * optional red-packet countdown and, for channel type 1, a channel tab strip. Lifecycle and
 * visibility calls are forwarded by hand to the widget's fragment, and onDestroyView resets the
 * red-pack manager and destroys the widget.
 */
package io.dcloud.uniplugin.drama

import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXWidget
import com.bytedance.sdk.djx.interfaces.listener.IDJXDrawListener
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode
import com.bytedance.sdk.djx.params.DJXWidgetDrawParams
import io.dcloud.uniplugin.drama.redpack.DramaRedPackApi
import io.dcloud.uniplugin.drama.redpack.DramaRedPackManager
import io.dcloud.uniplugin.drama.utils.TokenUtils

/**
 * 短剧滑滑流 Fragment
 */
class DramaDrawFragment : Fragment() {
    
    /**
     * Assigned only in initDramaDraw. It stays null if the SDK had not started or creation failed,
     * and every forwarding method then does nothing because all access goes through safe calls.
     */
    private var dramaWidget: IDJXWidget? = null
    /**
     * Assigned in onCreateView and read by initDramaDraw for its id. That ordering holds because
     * initDramaDraw is reached only from onViewCreated.
     */
    private lateinit var container: FrameLayout
    /**
     * Holds the elapsedRealtime of the last back press that triggered a refresh. The -1 start
     * makes the first press fall into the refresh branch of canBackPress.
     */
    private var lastBackTime = -1L
    
    /**
     * 手动暂停播放（供外部调用）
     */
    fun pausePlay() {
        // Both calls go straight to the SDK fragment, not through a fragment manager, so the host
        // fragment's own state is untouched. Any exception they raise is logged and swallowed
        // rather than reaching the caller.
        try {
            Log.d(TAG, "========== pausePlay() 开始 ==========")
            Log.d(TAG, "  dramaWidget: ${if (dramaWidget != null) "存在" else "null"}")
            Log.d(TAG, "  dramaWidget.fragment: ${if (dramaWidget?.fragment != null) "存在" else "null"}")
            
            // 设置 userVisibleHint = false 并暂停 SDK Fragment
            dramaWidget?.fragment?.setUserVisibleHint(false)
            dramaWidget?.fragment?.onPause()
            Log.d(TAG, "✅ pausePlay() - 已调用 userVisibleHint=false + onPause()")
        } catch (e: Exception) {
            Log.e(TAG, "❌ pausePlay() 异常", e)
        }
    }
    
    /**
     * 手动恢复播放（供外部调用）
     */
    fun resumePlay() {
        // Mirrors pausePlay in the same order: the visible hint is set first, then onResume is
        // called directly on the SDK fragment.
        try {
            Log.d(TAG, "========== resumePlay() 开始 ==========")
            
            // 恢复可见性，让 Fragment 恢复播放
            dramaWidget?.fragment?.setUserVisibleHint(true)
            dramaWidget?.fragment?.onResume()
            Log.d(TAG, "✅ resumePlay() - 已调用 userVisibleHint=true + onResume()")
        } catch (e: Exception) {
            Log.e(TAG, "❌ resumePlay() 异常", e)
        }
    }
    
    /**
     * channelSwitchCallback lives in the companion, so all instances share one callback. The
     * latest assignment wins, and it outlives any single fragment.
     */
    companion object {
        private const val TAG = "DramaDrawFragment"
        
        // 频道切换回调
        var channelSwitchCallback: ((Int) -> Unit)? = null
        
        /**
         * A null extras becomes an empty Bundle, so every getInt and getBoolean default in
         * initDramaDraw applies.
         */
        fun newInstance(extras: Bundle?): DramaDrawFragment {
            val fragment = DramaDrawFragment()
            fragment.arguments = extras ?: Bundle()
            return fragment
        }
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "========== 创建滑滑流Fragment视图 ==========")
        
        // 创建容器
        val frameLayout = FrameLayout(requireContext()).apply {
            // A fixed id gives the replace() call below a non-zero id to target inside this
            // fragment's own view, which a restored child fragment finds again.
            id = R.id.drama_draw_container
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        // Kept so initDramaDraw can target this container's id when it commits the SDK fragment.
        this.container = frameLayout
        return frameLayout
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // If the SDK has not started, no widget is created and the container stays empty. Nothing
        // in this class retries later.
        if (DJXSdk.isStartSuccess()) {
            initDramaDraw()
        } else {
            Log.e(TAG, "❌ 短剧SDK未初始化")
        }
    }
    
    private fun initDramaDraw() {
        try {
            Log.d(TAG, "========== 开始初始化滑滑流 ==========")
            
            // 从参数中获取配置
            val params = arguments ?: Bundle()
            // Channel type defaults to 1. That value drives both hideChannelName below and the tab
            // overlay in createCustomViews.
            val drawChannelType = params.getInt("drawChannelType", 1)
            val hideLikeButton = params.getBoolean("hideLikeButton", false) // 默认不隐藏点赞
            val hideFavorButton = params.getBoolean("hideFavorButton", false) // 默认不隐藏收藏
            val hideDramaInfo = params.getBoolean("hideDramaInfo", false) // 默认不隐藏剧集信息
            val hideDramaEnter = params.getBoolean("hideDramaEnter", false) // 默认不隐藏入口
            val hideClose = params.getBoolean("hideClose", false) // 默认不隐藏关闭按钮
            val adOffset = params.getInt("adOffset", 0)
            val dramaFree = params.getInt("dramaFree", 1)
            // The default 0 means no drama is pinned, because topDramaId is only set when the id
            // is positive.
            val dramaId = params.getLong("dramaId", 0L)
            val enableRedPacket = params.getBoolean("enableRedPacket", true) // 默认开启红包功能
            
            Log.d(TAG, "滑滑流配置参数:")
            Log.d(TAG, "  drawChannelType: $drawChannelType")
            Log.d(TAG, "  enableRedPacket: $enableRedPacket")
            Log.d(TAG, "  dramaId: $dramaId")
            
            // The free and unlock episode counts come from DramaConfig rather than from the
            // arguments. The argument dramaFree is passed separately to the widget params.
            val freeSet = DramaConfig.getDramaFreeSet(requireContext())
            val unlockSet = DramaConfig.getDramaUnlockSet(requireContext())
            Log.d(TAG, "使用配置: freeSet=$freeSet, unlockSet=$unlockSet")
            
            val unlockAdMode = DJXDramaUnlockAdMode.MODE_COMMON
            
            // 自定义解锁监听器
            val unlockListener = DefaultDramaUnlockListener(unlockSet, null)
            
            // Binds the common unlock ad mode, the free count and the custom unlock listener into
            // the detail-page config attached to the widget params.
            val detailConfig = DJXDramaDetailConfig.obtain(
                unlockAdMode,
                freeSet,
                unlockListener
            )
            
            // 配置短剧Widget参数
            val widgetParams = DJXWidgetDrawParams.obtain()
                .adOffset(adOffset)
                .drawContentType(1)
                .drawChannelType(drawChannelType) // 设置频道类型
                .hideChannelName(drawChannelType == 1 || drawChannelType == 2)
                .hideLikeButton(hideLikeButton) // 控制点赞按钮显示
                .hideFavorButton(hideFavorButton) // 控制收藏按钮显示
                .hideDramaInfo(hideDramaInfo) // 控制剧集信息显示
                .hideDramaEnter(hideDramaEnter) // 控制入口按钮显示
                .dramaFree(dramaFree)
                .hideClose(hideClose, null) // 控制关闭按钮显示
                .detailConfig(detailConfig) // 详情页解锁配置
            
            Log.d(TAG, "创建自定义View监听器")
            
            // 设置监听器，由它创建每个视频的自定义View
            val customViewListener = object : IDJXDrawListener() {
                // The SDK calls this once per video page. It hands over the enableRedPacket value
                // captured when this initialization ran.
                override fun createCustomView(
                    viewGroup: ViewGroup?,
                    data: MutableMap<String, Any>?
                ): View? {
                    Log.d(TAG, "🔔 createCustomView被调用！")
                    return createCustomViews(viewGroup, data, enableRedPacket)
                }
            }
            widgetParams.listener(DefaultDrawListener(customViewListener))
            Log.d(TAG, "✅ 监听器已设置")
            
            // 设置置顶剧集
            if (dramaId > 0) {
                widgetParams.topDramaId(dramaId)
                Log.d(TAG, "  置顶短剧ID: $dramaId")
            }
            
            // 创建短剧Widget
            Log.d(TAG, "开始创建Widget")
            // createDraw may return null. That case and a missing widget fragment are only logged,
            // leaving the container empty.
            dramaWidget = DJXSdk.factory().createDraw(widgetParams)
            dramaWidget?.let { widget ->
                // 添加Fragment到容器
                val fragment = widget.fragment
                if (fragment != null) {
                    val transaction: FragmentTransaction = childFragmentManager.beginTransaction()
                    // replace swaps out whatever already sits in the container instead of stacking
                    // a second feed. commitAllowingStateLoss lets the commit go through even after
                    // state has been saved, accepting that it may not be restored.
                    transaction.replace(container.id, fragment).commitAllowingStateLoss()
                    Log.d(TAG, "✅ 滑滑流Fragment初始化成功")
                } else {
                    Log.e(TAG, "❌ Widget的Fragment为null")
                }
            } ?: run {
                Log.e(TAG, "❌ 创建Widget失败")
            }
        } catch (e: Exception) {
            // Depending on where the exception was thrown, dramaWidget may already be set or still
            // null.
            Log.e(TAG, "❌ 初始化异常", e)
        }
    }
    
    /**
     * 创建自定义View（包含红包功能）
     * 
     * @param container 父容器
     * @param data 视频数据Map
     * @param enableRedPacket 是否启用红包功能
     * @return 自定义View容器
     */
    private fun createCustomViews(
        container: ViewGroup?,
        data: MutableMap<String, Any>?,
        enableRedPacket: Boolean
    ): View? {
        // Returning null gives that video page no overlay at all.
        if (container == null || data == null) return null
        
        Log.d(TAG, "========== 创建自定义View容器 ==========")
        Log.d(TAG, "enableRedPacket: $enableRedPacket")
        Log.d(TAG, "map内容: $data")
        
        // 创建自定义容器
        val customContainer = FrameLayout(container.context).apply {
            // The overlay fills the page so that its children's gravity and margins position them
            // relative to the whole video page.
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // 关键设置：确保容器不拦截触摸事件，让底部操作按钮可以点击
            clipChildren = false  // 不裁剪子视图
            clipToPadding = false // 不裁剪padding
            // 设置背景为透明，避免拦截触摸事件
            setBackgroundColor(Color.TRANSPARENT)
            // 确保容器不会拦截点击事件
            isClickable = false  // 容器本身不可点击
            // Transparent, non-clickable and non-focusable, the container lets touches reach the
            // SDK's controls underneath. Only the child views consume taps.
            isFocusable = false  // 容器本身不可聚焦
        }
        
        Log.d(TAG, "🎨 创建新的自定义容器（每个视频独立）")
        Log.d(TAG, "  背景: ${customContainer.background}")
        Log.d(TAG, "  可点击: ${customContainer.isClickable}")
        Log.d(TAG, "  可聚焦: ${customContainer.isFocusable}")
        
        // 如果启用红包功能，添加红包倒计时View
        if (enableRedPacket) {
            Log.d(TAG, "红包功能已启用，开始创建红包View")
            // Returns null when any of the package, token or drama_id checks fails.
            val redPacketView = createRedPacketView(container, data)
            if (redPacketView != null) {
                customContainer.addView(redPacketView)
                Log.d(TAG, "✅ 已添加红包倒计时View")
            } else {
                Log.d(TAG, "⚠️ 红包View创建失败，返回null")
            }
        } else {
            Log.d(TAG, "⚠️ 红包功能未启用")
        }
        
        // 推荐模式时添加频道切换Tab
        val params = arguments
        // Re-reads the arguments with the same key and default as initDramaDraw, so both agree
        // unless the arguments change in between.
        val drawChannelType = params?.getInt("drawChannelType", 1) ?: 1
        Log.d(TAG, "drawChannelType: $drawChannelType")
        
        // Tabs appear only for type 1. Type 2 also hides the SDK channel name but gets no tabs.
        if (drawChannelType == 1) { // 推荐模式
            val channelTabsView = createChannelTabs(container)
            channelTabsView?.let {
                customContainer.addView(it)
                Log.d(TAG, "✅ 已添加频道切换Tabs")
            }
        } else {
            Log.d(TAG, "⚠️ 非推荐模式，不显示Tabs")
        }
        
        return customContainer
    }
    
    /**
     * 创建频道切换Tabs
     */
    private fun createChannelTabs(container: ViewGroup): View? {
        Log.d(TAG, "========== 创建频道切换Tabs ==========")
        
        val context = container.context
        
        // 创建Tabs视图
        val tabsView = ChannelTabsView(context)
        
        // 设置布局参数（顶部居中）
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            // Tabs sit top-centered 50dp down, above the red packet placed at 80dp.
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
            topMargin = dpToPx(50)  // 距离顶部50dp
        }
        // The selection listener passes the raw tab index to the shared companion callback. The
        // log labels 0 as recommended and any other value as theater.
        tabsView.layoutParams = layoutParams
        
        // 设置切换监听器
        tabsView.setOnTabSelectedListener { channelType ->
            Log.d(TAG, "🎬 用户切换频道: ${if (channelType == 0) "推荐" else "剧场"}")
            // 通过回调通知外部处理切换
            channelSwitchCallback?.invoke(channelType)
        }
        
        // 默认选中"推荐"（第一个Tab）
        tabsView.selectTab(0)
        
        Log.d(TAG, "✅ 频道切换Tabs创建完成")
        return tabsView
    }
    
    /**
     * 创建红包倒计时View
     * 
     * @param container 父容器
     * @param data 视频数据Map
     * @return 红包View，如果创建失败返回null
     */
    private fun createRedPacketView(
        container: ViewGroup,
        data: MutableMap<String, Any>
    ): View? {
        // Three checks run in order, and the first one that fails returns null: a valid package
        // name, then a stored token, then a drama_id in the video data.
        Log.d(TAG, "========== 创建红包倒计时View ==========")
        
        // 1. 判断包名是否符合规则
        val packageName = requireContext().packageName
        Log.d(TAG, "当前包名: $packageName")
        if (!DramaRedPackApi.isValidPackage(packageName)) {
            Log.d(TAG, "⚠️ 当前包名不支持红包功能")
            return null
        }
        Log.d(TAG, "✅ 包名验证通过")
        
        // 2. 判断是否存在token
        val hasToken = TokenUtils.hasToken(requireContext())
        Log.d(TAG, "Token检查: hasToken=$hasToken")
        if (!hasToken) {
            Log.d(TAG, "⚠️ Token不存在，不展示红包功能")
            return null
        }
        Log.d(TAG, "✅ Token验证通过")
        
        // 3. 获取短剧ID
        val dramaId = data["drama_id"]?.toString()
        // A missing key yields null. Any present value is turned into its text form.
        Log.d(TAG, "短剧ID: $dramaId")
        if (dramaId == null) {
            Log.d(TAG, "⚠️ 短剧ID为null，无法创建红包")
            return null
        }
        
        Log.d(TAG, "🎁 开始创建红包倒计时View: dramaId=$dramaId")
        
        // 创建红包View
        val redPacketView = RedPacketCountdownView(container.context).apply {
            // 设置布局参数（左上角）
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // At density 3.0 these margins are 240px down and 60px from the start edge.
                gravity = Gravity.TOP or Gravity.START
                topMargin = dpToPx(80)
                leftMargin = dpToPx(20)
            }
            this.layoutParams = layoutParams
            Log.d(TAG, "🎁 红包View布局参数已设置")
            
            // 初始化红包任务
            try {
                // If the task fails to start, the error is logged and the view is still returned
                // and shown.
                this.initRedPackTask()
            } catch (e: Exception) {
                Log.e(TAG, "❌ 红包任务初始化异常", e)
            }
            
            // 设置红包点击事件回调（仅记录日志）
            this.setOnRedPacketClickListener {
                // A click only logs the drama id.
                Log.d(TAG, "🎁 用户点击红包: dramaId=$dramaId")
            }
        }
        
        Log.d(TAG, "✅ 红包倒计时View创建完成")
        return redPacketView
    }
    
    /**
     * dp转px工具方法
     */
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        // The result truncates toward zero: 50dp at density 2.75 is 137.5 and becomes 137.
        // resources needs the fragment to be attached.
        return (dp * density).toInt()
    }
    
    /**
     * Returns true only on a second press within 3000 ms of a refreshing press, and false while
     * the widget reports it cannot handle back. Example: a press at 10000 refreshes and returns
     * false; a press at 12000 (2000 apart) returns true. A press at 14000 instead (4000 apart)
     * refreshes again. The true branch leaves lastBackTime unchanged.
     */
    fun canBackPress(): Boolean {
        dramaWidget?.let {
            if (!it.canBackPress()) {
                return false
            }
        }
        val now = SystemClock.elapsedRealtime()
        return if (now - lastBackTime > 3000) {
            lastBackTime = now
            dramaWidget?.backRefresh()
            false
        } else {
            true
        }
    }
    
    /**
     * The child's onResume is called directly here, in addition to whatever childFragmentManager
     * dispatches to it.
     */
    override fun onResume() {
        super.onResume()
        // 传递给SDK Fragment
        dramaWidget?.fragment?.onResume()
        Log.d(TAG, "onResume - 传递给SDK Fragment")
    }
    
    /**
     * Mirrors onResume: the direct onPause call goes to the SDK fragment after the host's own
     * onPause.
     */
    override fun onPause() {
        super.onPause()
        // 传递给SDK Fragment
        dramaWidget?.fragment?.onPause()
        Log.d(TAG, "onPause - 传递给SDK Fragment")
    }
    
    /**
     * The hidden state is passed to the SDK fragment, which handles pausing and resuming the feed.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Log.d(TAG, "Fragment可见性变化: hidden=$hidden")
        
        // 传递给SDK Fragment
        dramaWidget?.fragment?.onHiddenChanged(hidden)
        
        if (hidden) {
            Log.d(TAG, "✅ 滑滑流已暂停（通过SDK Fragment）")
        } else {
            Log.d(TAG, "✅ 滑滑流已恢复（通过SDK Fragment）")
        }
    }
    
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // 传递给SDK Fragment
        dramaWidget?.fragment?.setUserVisibleHint(isVisibleToUser)
        Log.d(TAG, "setUserVisibleHint: $isVisibleToUser")
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        Log.d(TAG, "========== 销毁滑滑流Fragment视图 ==========")
        
        // 停止红包任务
        try {
            // The manager is reset whether or not the red packet was enabled. A failure is logged
            // so that the widget destroy below still runs.
            DramaRedPackManager.getInstance(requireContext()).reset()
            Log.d(TAG, "✅ 红包任务已停止")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 停止红包任务异常", e)
        }
        
        // dramaWidget keeps its reference after destroy, so later forwarding calls still reach the
        // destroyed widget.
        dramaWidget?.destroy()
    }
}
