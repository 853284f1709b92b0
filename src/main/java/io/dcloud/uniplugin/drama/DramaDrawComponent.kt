/*
 * Hosts two fragments in a full-size FrameLayout as a uni-app native component: a swipe drama feed
 * and a theater home page, with one shown at a time. Creating the host view posts initFragment(),
 * which copies the property fields into a Bundle, adds both fragments, hides the home one and
 * fires onReady or onError. The feed fragment asks for a channel change through a static callback
 * that routes to switchChannel(). destroy() removes the fragments and clears the static state, and
 * pause()/resume() pass through to the feed fragment.
 */
package io.dcloud.uniplugin.drama

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.alibaba.fastjson.JSONObject
import com.bytedance.sdk.djx.DJXSdk
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.annotation.UniComponentProp
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.feature.uniapp.ui.component.UniComponent

/**
 * 短剧滑滑流组件 - APP 端实现
 * 支持双频道切换（推荐 + 剧场）
 */
class DramaDrawComponent(
    instance: UniSDKInstance,
    parent: AbsVContainer<*>,
    componentData: AbsComponentData<*>
) : UniComponent<FrameLayout>(instance, parent, componentData) {

    /**
     * currentInstance holds the component whose host view was created most recently; it is
     * overwritten on each creation.
     */
    companion object {
        private const val TAG = "DramaDrawComponent"
        var currentInstance: DramaDrawComponent? = null
            private set
    }

    /**
     * The container, fragments and currentChannel are owned by this instance; switchChannel uses
     * these references, not fragment tags.
     */
    private var mContainer: FrameLayout? = null
    private var mDrawFragment: DramaDrawFragment? = null
    private var mHomeFragment: DramaHomeFragment? = null
    
    // 属性
    private var mDrawChannelType = 1
    /**
     * These flags are read only once, when initFragment builds the Bundle; changing them
     * afterwards does not reach fragments already created.
     */
    private var mHideLikeButton = false
    private var mHideFavorButton = false
    private var mHideDramaInfo = false
    private var mHideDramaEnter = false
    private var mHideClose = true  // 默认隐藏关闭按钮
    private var mAdOffset = 0
    private var mDramaFree = 1
    private var mDramaId = 0L
    private var mEnableRedPacket = true  // 是否开启红包弹窗
    
    // 当前频道状态
    private var currentChannel = 0  // 0=推荐, 1=剧场

    /**
     * The fragments are added from a posted task rather than inline, so their arguments reflect
     * whatever properties are set by the time the task runs.
     */
    override fun initComponentHostView(context: Context): FrameLayout {
        Log.d(TAG, "========== 初始化短剧滑滑流组件 ==========")
        
        // Any earlier component's reference is replaced here, even if that component is still
        // alive.
        currentInstance = this
        
        mContainer = FrameLayout(context).apply {
            // A generated id is needed because fragment transactions find their container by id,
            // and it keeps two components in one activity from sharing a container.
            id = View.generateViewId()
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        
        // Because this runs later, destroy() may have run already, which is why initFragment
        // checks mContainer first.
        mContainer!!.post {
            initFragment()
        }
        
        return mContainer!!
    }

    private fun initFragment() {
        // destroy() ran before this posted task: nothing is built or registered for this component.
        if (mContainer == null) return
        try {
            // Only a FragmentActivity provides the supportFragmentManager that the transactions
            // need.
            val context = mUniSDKInstance.context
            if (context !is FragmentActivity) {
                Log.e(TAG, "❌ Context不是FragmentActivity，无法添加Fragment")
                fireErrorEvent("Context不是FragmentActivity")
                return
            }

            // Checked before any fragment is created; if the SDK has not started, only onError is
            // fired and nothing is added.
            if (!DJXSdk.isStartSuccess()) {
                Log.e(TAG, "❌ 短剧SDK未启动")
                fireErrorEvent("短剧SDK未启动")
                return
            }

            // 准备参数
            val args = Bundle().apply {
                // The Bundle is a snapshot taken at this moment; for example, setting dramaId
                // after this runs leaves the feed with the earlier value.
                putInt("drawChannelType", mDrawChannelType)
                putBoolean("hideLikeButton", mHideLikeButton)
                putBoolean("hideFavorButton", mHideFavorButton)
                putBoolean("hideDramaInfo", mHideDramaInfo)
                putBoolean("hideDramaEnter", mHideDramaEnter)
                putBoolean("hideClose", mHideClose)
                putInt("adOffset", mAdOffset)
                putInt("dramaFree", mDramaFree)
                putLong("dramaId", mDramaId)
                putBoolean("enableRedPacket", mEnableRedPacket)
            }

            // 创建两个 Fragment
            mDrawFragment = DramaDrawFragment.newInstance(args)
            // The home fragment takes no arguments. The channel callback set below lives in a
            // static slot, so the component that initializes last receives every switch request.
            mHomeFragment = DramaHomeFragment.newInstance()

            // 设置频道切换回调
            DramaDrawFragment.channelSwitchCallback = { channel ->
                switchChannel(channel, context)
            }

            // 添加到容器
            mContainer?.let { container ->
                val containerId = container.id
                // Both fragments share one container, and the home one is hidden in the same
                // transaction, so the feed shows first, matching currentChannel 0. The commit is
                // asynchronous and may be lost if the activity state is already saved.
                context.supportFragmentManager
                    .beginTransaction()
                    .add(containerId, mDrawFragment!!, "fragment_draw")
                    .add(containerId, mHomeFragment!!, "fragment_home")
                    .hide(mHomeFragment!!)  // 默认隐藏首页
                    .commitAllowingStateLoss()
                    
                Log.d(TAG, "✅ 短剧滑滑流Fragment已添加")
                // onReady fires once the transaction is committed, which can be before the
                // fragments are attached.
                fireReadyEvent()
            } ?: run {
                Log.e(TAG, "❌ 容器ID无效")
                fireErrorEvent("容器ID无效")
            }
        } catch (e: Exception) {
            // Any failure during setup becomes an onError event carrying the exception message.
            Log.e(TAG, "❌ 初始化Fragment异常", e)
            fireErrorEvent("初始化异常: ${e.message}")
        }
    }

    /**
     * 切换频道
     */
    private fun switchChannel(targetChannel: Int, context: FragmentActivity) {
        // Example: with currentChannel 0 and target 1, the feed is hidden, home is shown, and
        // currentChannel becomes 1; a second request for 1 returns early.
        Log.d(TAG, "========== 切换频道请求 ==========")
        Log.d(TAG, "  目标频道: ${if (targetChannel == 0) "推荐" else "剧场"}")
        Log.d(TAG, "  当前频道: ${if (currentChannel == 0) "推荐" else "剧场"}")
        
        if (currentChannel == targetChannel) {
            Log.w(TAG, "已经在当前频道，无需切换")
            return
        }
        
        // 使用本组件自己的 Fragment（同一 Activity 中的多个组件共用相同的 tag）
        val drawFragment = mDrawFragment
        val homeFragment = mHomeFragment
        
        Log.d(TAG, "  drawFragment: ${if (drawFragment != null) "找到" else "未找到"}")
        Log.d(TAG, "  homeFragment: ${if (homeFragment != null) "找到" else "未找到"}")
        
        // The fragments are null before initFragment has run and after destroy().
        if (drawFragment == null || homeFragment == null) {
            Log.e(TAG, "❌ Fragment未找到，无法切换")
            return
        }
        
        context.supportFragmentManager.beginTransaction().apply {
            when (targetChannel) {
                0 -> {
                    // 推荐频道：显示短剧 Fragment，隐藏首页 Fragment
                    hide(homeFragment)
                    show(drawFragment)
                    Log.d(TAG, "  操作: 隐藏剧场，显示推荐")
                }
                1 -> {
                    // 剧场频道：显示首页 Fragment，隐藏短剧 Fragment
                    hide(drawFragment)
                    show(homeFragment)
                    Log.d(TAG, "  操作: 隐藏推荐，显示剧场")
                }
            }
            // Commit is asynchronous; the visible change happens after this method returns.
            commitAllowingStateLoss()
        }
        
        // The state is updated right away, so a repeated request is rejected even before the
        // commit takes effect.
        currentChannel = targetChannel
        Log.d(TAG, "✅ 频道切换完成")
    }

    // ==================== 属性设置方法 ====================

    @UniComponentProp(name = "drawChannelType")
    fun setDrawChannelType(value: Int) {
        // This only stores the value; it takes effect only if set before initFragment builds the
        // arguments.
        mDrawChannelType = value
        Log.d(TAG, "设置 drawChannelType: $value")
    }

    @UniComponentProp(name = "hideLikeButton")
    fun setHideLikeButton(value: Boolean) {
        mHideLikeButton = value
        Log.d(TAG, "设置 hideLikeButton: $value")
    }

    @UniComponentProp(name = "hideFavorButton")
    fun setHideFavorButton(value: Boolean) {
        mHideFavorButton = value
        Log.d(TAG, "设置 hideFavorButton: $value")
    }

    @UniComponentProp(name = "hideDramaInfo")
    fun setHideDramaInfo(value: Boolean) {
        mHideDramaInfo = value
        Log.d(TAG, "设置 hideDramaInfo: $value")
    }

    @UniComponentProp(name = "hideDramaEnter")
    fun setHideDramaEnter(value: Boolean) {
        mHideDramaEnter = value
        Log.d(TAG, "设置 hideDramaEnter: $value")
    }

    @UniComponentProp(name = "hideClose")
    fun setHideClose(value: Boolean) {
        mHideClose = value
        Log.d(TAG, "设置 hideClose: $value")
    }

    @UniComponentProp(name = "adOffset")
    fun setAdOffset(value: Int) {
        mAdOffset = value
        Log.d(TAG, "设置 adOffset: $value")
    }

    @UniComponentProp(name = "dramaFree")
    fun setDramaFree(value: Int) {
        mDramaFree = value
        Log.d(TAG, "设置 dramaFree: $value")
    }

    @UniComponentProp(name = "dramaId")
    fun setDramaId(value: Long) {
        mDramaId = value
        Log.d(TAG, "设置 dramaId: $value")
    }

    @UniComponentProp(name = "enableRedPacket")
    fun setEnableRedPacket(value: Boolean) {
        mEnableRedPacket = value
        Log.d(TAG, "设置 enableRedPacket: $value")
    }

    // ==================== 事件触发 ====================

    private fun fireReadyEvent() {
        val data = JSONObject().apply {
            put("message", "短剧滑滑流组件已就绪")
        }
        // Event payloads carry a single message field; onReady is fired at most once per
        // successful initFragment.
        fireEvent("onReady", data)
        Log.d(TAG, "触发 onReady 事件")
    }

    private fun fireErrorEvent(message: String) {
        val data = JSONObject().apply {
            put("message", message)
        }
        fireEvent("onError", data)
        Log.e(TAG, "触发 onError 事件: $message")
    }

    /**
     * Static state is cleared first, then the fragments; the rest runs inside try so a failure is
     * only logged.
     */
    override fun destroy() {
        super.destroy()
        // Cleared only if this instance is still the current one, so destroying an older component
        // does not drop a newer one's reference or its channel switch callback.
        if (currentInstance == this) {
            currentInstance = null
            // 清除频道切换回调
            DramaDrawFragment.channelSwitchCallback = null
        }
        
        try {
            val context = mUniSDKInstance.context
            // The fragments are removed only when the context is a FragmentActivity, but the
            // references below are cleared in every case.
            if (context is FragmentActivity) {
                val transaction = context.supportFragmentManager.beginTransaction()
                mDrawFragment?.let { transaction.remove(it) }
                mHomeFragment?.let { transaction.remove(it) }
                transaction.commitAllowingStateLoss()
            }
            mDrawFragment = null
            mHomeFragment = null
            mContainer?.removeAllViews()
            // A null container makes a still-pending initFragment task return without adding
            // fragments.
            mContainer = null
            Log.d(TAG, "短剧滑滑流组件已销毁")
        } catch (e: Exception) {
            Log.e(TAG, "销毁组件异常", e)
        }
    }

    // ==================== 公开方法 ====================

    @UniJSMethod(uiThread = true)
    fun pause() {
        try {
            // This does nothing when the feed fragment has not been created or was destroyed;
            // exceptions are logged and not reported to JS.
            mDrawFragment?.pausePlay()
            Log.d(TAG, "暂停播放")
        } catch (e: Exception) {
            Log.e(TAG, "暂停播放异常", e)
        }
    }

    @UniJSMethod(uiThread = true)
    fun resume() {
        try {
            // Like pause, this targets only the feed fragment, so it has no effect on the theater
            // channel.
            mDrawFragment?.resumePlay()
            Log.d(TAG, "恢复播放")
        } catch (e: Exception) {
            Log.e(TAG, "恢复播放异常", e)
        }
    }
}
