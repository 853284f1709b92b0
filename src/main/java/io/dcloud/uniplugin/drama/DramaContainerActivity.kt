/*
 * Hosts the two short-drama channels, 推荐 (DramaDrawFragment) and 剧场 (DramaHomeFragment), in one
 * full-screen FrameLayout. It switches between them by hiding and showing, not replacing, so both
 * fragments stay alive. Both are added once on first creation and looked up later by their tags.
 * The visible channel is tracked in currentChannel, which is carried across recreation in the
 * saved-state bundle. While alive, the activity publishes itself to DJXRouterImpl and lets the
 * draw fragment switch channels through a static callback; onDestroy clears both and, only when
 * the page is really finishing, fires DramaDrawActivity's close listener once.
 */
package io.dcloud.uniplugin.drama

import android.os.Bundle
import android.util.Log
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

/**
 * 短剧容器Activity
 * 
 * 功能：
 * 管理2个频道：推荐（滑滑流）和剧场（聚合页）
 */
class DramaContainerActivity : AppCompatActivity() {
    
    /**
     * After creation these tags are the only link to the fragments; switchChannel and
     * onBackPressed find them by these strings.
     */
    companion object {
        private const val TAG = "DramaContainerActivity"
        
        // Fragment Tag
        const val FRAGMENT_DRAW = "fragment_draw"
        const val FRAGMENT_HOME = "fragment_home"
    }
    
    // 当前显示的频道：0=推荐（滑滑流），1=剧场（聚合页）
    private var currentChannel: Int = 0
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        Log.w(TAG, "========== 短剧容器Activity启动 ==========")
        
        // 【关键】保存Activity实例到DJXRouterImpl
        DJXRouterImpl.currentActivity = this
        
        // 创建布局容器
        val container = FrameLayout(this)
        // Fragments are added by this container id, so it must be set before the transaction. It
        // is fixed, so the fragments restored after a recreation find it again.
        container.id = R.id.drama_container
        container.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        setContentView(container)
        // The draw fragment's 推荐 / 剧场 tabs switch this page's channels while it lives.
        DramaDrawFragment.channelSwitchCallback = { channel -> switchChannel(channel) }
        
        // 首次创建Fragment
        if (savedInstanceState == null) {
            // 从Intent获取参数
            val intentBundle = intent.extras
            
            // 创建两个Fragment
            val drawFragment = DramaDrawFragment.newInstance(
                extras = intentBundle
            )
            
            // The home fragment is added hidden so the screen matches currentChannel's starting
            // value of 0.
            val homeFragment = DramaHomeFragment.newInstance()
            
            // 添加到容器并隐藏聚合Fragment
            supportFragmentManager.beginTransaction()
                .add(container.id, drawFragment, FRAGMENT_DRAW)
                .add(container.id, homeFragment, FRAGMENT_HOME)
                .hide(homeFragment)  // 默认隐藏剧场频道
                .commitAllowingStateLoss()
            
            Log.w(TAG, "✅ Fragments初始化完成，默认显示推荐频道（滑滑流）")
        } else {
            Log.w(TAG, "从保存状态恢复，Fragment已存在")
        }
    }
    
    /**
     * 切换频道
     * @param channel 0=推荐（滑滑流），1=剧场（聚合页）
     */
    fun switchChannel(channel: Int) {
        // Repeated taps on the tab already shown return here without building a transaction.
        if (currentChannel == channel) {
            Log.w(TAG, "已经在当前频道，无需切换")
            return
        }
        
        val drawFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_DRAW)
        val homeFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_HOME)
        
        // If either fragment is not attached yet, nothing changes and currentChannel keeps its old
        // value.
        if (drawFragment == null || homeFragment == null) {
            Log.e(TAG, "❌ Fragment未找到，无法切换")
            return
        }
        
        Log.w(TAG, "========== 切换频道 ==========")
        
        val transaction = supportFragmentManager.beginTransaction()
        
        // A channel other than 0 or 1 matches neither branch, so an empty transaction is committed
        // and the value is still stored below.
        when (channel) {
            0 -> {
                // 显示推荐频道（滑滑流），隐藏剧场频道
                transaction
                    .hide(homeFragment)
                    .show(drawFragment)
                Log.w(TAG, "🎬 切换到推荐频道（滑滑流）")
            }
            1 -> {
                // 显示剧场频道（聚合页），隐藏推荐频道
                transaction
                    .hide(drawFragment)
                    .show(homeFragment)
                Log.w(TAG, "🎭 切换到剧场频道（聚合页）")
            }
        }
        
        // commitAllowingStateLoss lets the switch go through even after state has been saved, but
        // such a change can be lost if the activity is then recreated.
        transaction.commitAllowingStateLoss()
        currentChannel = channel
        Log.w(TAG, "✅ 频道切换完成")
    }
    
    /**
     * 获取当前频道
     */
    fun getCurrentChannel(): Int = currentChannel
    
    override fun onBackPressed() {
        // Any value other than 0 is logged as 剧场.
        Log.w(TAG, "用户按下返回键，当前频道: ${if (currentChannel == 0) "推荐" else "剧场"}")
        
        // Back from 剧场 returns to 推荐 instead of closing, so leaving from 剧场 takes two presses.
        when (currentChannel) {
            1 -> {
                // 在剧场频道（聚合页），返回推荐频道
                switchChannel(0)
            }
            else -> {
                // 在推荐频道（滑滑流），检查是否拦截返回事件
                val drawFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_DRAW) as? DramaDrawFragment
                // The as? cast yields null when the fragment is missing or of another type, and
                // that case falls through to closing the activity.
                if (drawFragment != null && !drawFragment.canBackPress()) {
                    Log.w(TAG, "滑滑流拦截返回键")
                    return
                }
                // 否则直接退出容器
                Log.w(TAG, "退出容器Activity")
                super.onBackPressed()
            }
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        Log.w(TAG, "========== 短剧容器Activity销毁 ==========")
        
        // 【关键】清除Activity实例引用
        DJXRouterImpl.currentActivity = null
        // This runs on every destroy, including recreation; the new instance registers its own
        // callback again in onCreate.
        DramaDrawFragment.channelSwitchCallback = null
        // 配置变化（如旋转）重建页面时页面并未关闭，不触发关闭回调
        if (!isFinishing) return
        // 触发 setDramaDrawCloseListener 注册的关闭回调（每次关闭一次）
        DramaDrawActivity.onCloseListener?.invoke()
        // Clearing it after the call makes later closes do nothing until a listener is registered
        // again.
        DramaDrawActivity.onCloseListener = null
    }
    
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // 保存当前频道状态
        outState.putInt("currentChannel", currentChannel)
        // 不保存Fragment状态
        outState.putParcelable("android:support:fragments", null)
    }
    
    /**
     * This runs after onCreate, so currentChannel is 0 during onCreate and is corrected here; a
     * bundle without the key also gives 0.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // 恢复频道状态
        currentChannel = savedInstanceState.getInt("currentChannel", 0)
        Log.w(TAG, "恢复频道状态: ${if (currentChannel == 0) "推荐" else "剧场"}")
    }
}
