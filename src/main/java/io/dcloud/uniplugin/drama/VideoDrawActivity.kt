/*
 * Shows a full-screen feed of vertical videos from the DPSdk in a FrameLayout that onCreate builds
 * as the content view. If the SDK has already started, init runs at once; otherwise a start
 * listener registered with DPHolder runs init on success or closes the page on failure. init
 * creates the widget at most once per activity instance and puts its fragment into the container,
 * and onResume and onPause are passed on to that fragment. A close callback kept in the companion,
 * and so shared by every instance, fires when the page closes, either from the SDK's close button
 * or from onDestroy of a finishing activity.
 */
package io.dcloud.uniplugin.drama

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.bytedance.sdk.dp.DPSdk
import com.bytedance.sdk.dp.DPWidgetDrawParams
import com.bytedance.sdk.dp.IDPDrawListener
import com.bytedance.sdk.dp.IDPWidget

/**
 * 视频滑滑流Activity
 *
 * 功能：
 * 1. 显示视频滑滑流内容
 * 2. 监听返回键 / 点击关闭按钮退出，页面关闭时执行回调
 */
class VideoDrawActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "VideoDrawActivity"

        // 页面关闭时的回调
        private var onCloseListener: (() -> Unit)? = null

        /**
         * The callback is held statically, so it is not tied to one activity instance and can be
         * set before the page opens; both firing paths clear it after invoking it, so a listener
         * set here fires at most once.
         */
        fun setOnCloseListener(listener: (() -> Unit)?) {
            onCloseListener = listener
        }
    }

    private lateinit var container: FrameLayout
    private var videoWidget: IDPWidget? = null
    /**
     * This is set true only after initVideoDraw returns without throwing. It stops a second widget
     * from being built if init is reached both from onCreate and from the start listener.
     */
    private var isInited = false

    /** 监听 SDK 启动结果 */
    private val sdkStartListener: (Boolean) -> Unit = { success ->
        if (success) {
            Log.d(TAG, "收到SDK启动成功事件，开始初始化Widget")
            init()
        } else {
            Log.e(TAG, "收到SDK启动失败事件")
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "========== 小视频滑滑流启动 ==========")

        // 创建容器
        container = FrameLayout(this).apply {
            // The generated id is what the fragment transaction in initVideoDraw uses to target
            // this container.
            id = View.generateViewId()
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        setContentView(container)

        // 如果 SDK 已启动，直接初始化；否则注册监听器等待启动完成
        if (DPSdk.isStartSuccess()) {
            Log.d(TAG, "SDK已启动，开始创建Widget")
            init()
        } else {
            Log.d(TAG, "SDK未启动，注册监听器等待启动完成")
            // The same lambda instance is removed in onDestroy, so a destroyed page is not called
            // back when the SDK finishes starting later.
            DPHolder.addStartListener(sdkStartListener)
        }
    }

    /** 初始化方法 */
    private fun init() {
        if (isInited) {
            Log.d(TAG, "已初始化，跳过")
            return
        }

        try {
            initVideoDraw()
            isInited = true
        } catch (e: Exception) {
            Log.e(TAG, "❌ 初始化失败", e)
            // A thrown exception leaves isInited false and closes the page, which ends on the same
            // onDestroy close path.
            finish()
        }
    }

    private fun initVideoDraw() {
        val params = DPWidgetDrawParams.obtain()
            .drawContentType(1)
            .adOffset(0)

            // 显示关闭按钮
            .hideClose(false, null)

            // 启用刷新
            .enableRefresh(true)

            // 进度条样式
            .progressBarStyle(1)

            // 设置监听器
            .listener(object : IDPDrawListener() {
                override fun onDPRefreshFinish() {
                    Log.d(TAG, "刷新完成")
                }

                override fun onDPPageChange(position: Int) {
                    Log.d(TAG, "页面切换: position=$position")
                }

                // 视频事件
                override fun onDPVideoPlay(map: Map<String, Any>) {
                    Log.d(TAG, "视频播放: ${map["group_id"]}")
                }

                override fun onDPVideoPause(map: Map<String, Any>) {
                    Log.d(TAG, "视频暂停")
                }

                override fun onDPVideoContinue(map: Map<String, Any>) {
                    Log.d(TAG, "视频继续")
                }

                override fun onDPVideoCompletion(map: Map<String, Any>) {
                    Log.d(TAG, "视频播放完成")
                }

                override fun onDPVideoOver(map: Map<String, Any>) {
                    Log.d(TAG, "视频播放结束")
                }

                // 用户交互事件
                override fun onDPClose() {
                    Log.d(TAG, "关闭按钮点击")
                    onCloseListener?.invoke()
                    // The callback is nulled before finish, so the onDestroy that follows finds
                    // nothing left to invoke.
                    onCloseListener = null
                    finish()
                }

                override fun onDPRequestStart(map: Map<String, Any>?) {
                    Log.d(TAG, "开始请求数据")
                }

                override fun onDPRequestSuccess(list: List<Map<String, Any>>) {
                    Log.d(TAG, "请求成功: ${list.size}条数据")
                }

                override fun onDPRequestFail(code: Int, msg: String, map: Map<String, Any>?) {
                    Log.e(TAG, "请求失败: code=$code, msg=$msg")
                }

                override fun onDPClickLike(isLike: Boolean, map: Map<String, Any>) {
                    Log.d(TAG, "点击点赞: isLike=$isLike")
                }

                override fun onDPClickComment(map: Map<String, Any>) {
                    Log.d(TAG, "点击评论")
                }

                override fun onDPClickShare(map: MutableMap<String, Any>?) {
                    Log.d(TAG, "点击分享")
                }

                override fun onDPClickAvatar(map: Map<String, Any>) {
                    Log.d(TAG, "点击头像")
                }

                override fun onDPClickAuthorName(map: Map<String, Any>) {
                    Log.d(TAG, "点击作者名")
                }
            })

        videoWidget = DPSdk.factory().createDraw(params)

        // commitAllowingStateLoss keeps the commit from throwing when init runs from the start
        // listener after state has already been saved. A null fragment closes the page instead of
        // leaving an empty container.
        videoWidget?.fragment?.let {
            supportFragmentManager.beginTransaction()
                .replace(container.id, it)
                .commitAllowingStateLoss()
            Log.d(TAG, "✅ 小视频滑滑流初始化成功")
        } ?: run {
            Log.e(TAG, "❌ Widget的Fragment为null")
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        // Before init has succeeded, videoWidget is null and these calls do nothing.
        videoWidget?.fragment?.onResume()
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        videoWidget?.fragment?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // 移除监听器并销毁 Widget
        DPHolder.removeStartListener(sdkStartListener)
        videoWidget?.destroy()
        Log.d(TAG, "小视频滑滑流已销毁")
        // Fires the close callback on every exit path, including back press, SDK start failure and
        // init failure. A configuration change recreates the page without closing it, so only a
        // finishing page fires it. Clearing it in onDPClose keeps it from firing twice.
        if (!isFinishing) return
        onCloseListener?.invoke()
        onCloseListener = null
    }

    override fun onBackPressed() {
        Log.d(TAG, "用户按返回键，准备退出")
        // Calling finish without super skips the default back handling, so a back press always
        // closes the whole page and never pops a fragment first.
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Drops the saved fragment state, also from the saved state registry's bundle where the
        // fragment library keeps it, so a recreated activity does not restore the SDK fragment on
        // its own. onCreate always builds a fresh widget and fragment instead.
        outState.putParcelable("android:support:fragments", null)
        outState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key")?.remove("android:support:fragments")
    }
}
