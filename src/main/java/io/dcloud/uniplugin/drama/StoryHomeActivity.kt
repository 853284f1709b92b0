/*
 * Shows the short-story SDK's home widget full screen, but only after NovHolder reports that the
 * SDK has started; otherwise the activity finishes at once. The widget's fragment is placed in a
 * FrameLayout whose id is generated for each creation. A back press goes to the widget first, and
 * the widget is destroyed with the activity.
 */
package io.dcloud.uniplugin.drama

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.bytedance.sdk.nov.INovWidget
import com.bytedance.sdk.nov.NovSdk

/**
 * 短故事聚合页Activity
 *
 * 承载短故事SDK的首页Widget，管理Widget生命周期
 */
class StoryHomeActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "StoryHomeActivity"
    }

    /**
     * Created in initStoryHome and released in onDestroy. It stays null if the SDK had not started.
     */
    private var storyWidget: INovWidget? = null
    private lateinit var container: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "========== 短故事聚合页启动 ==========")

        // 创建容器（用于承载Fragment）
        container = FrameLayout(this).apply {
            // replace needs a container id, and a generated one is new each time the activity is
            // created.
            id = View.generateViewId()
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        setContentView(container)

        // 检查SDK是否已启动
        if (NovHolder.isStartSuccess()) {
            initStoryHome()
        } else {
            Log.e(TAG, "❌ 短故事SDK未启动，请先启动SDK")
            finish()
        }
    }

    private fun initStoryHome() {
        try {
            val widget = NovSdk.createStoryHome()
            storyWidget = widget
            supportFragmentManager.beginTransaction()
                .replace(container.id, widget.fragment)
                .commitAllowingStateLoss()
            Log.d(TAG, "✅ 短故事聚合页初始化成功")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 初始化短故事聚合页异常", e)
            // If createStoryHome threw, storyWidget stays null and the activity closes.
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // When the widget was never created, the safe call skips destroy.
        storyWidget?.destroy()
        Log.d(TAG, "短故事聚合页已销毁")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // 不保存Fragment状态：重建时onCreate会新建Widget和Fragment，旧的容器id已不存在
        outState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key")?.remove("android:support:fragments")
    }

    override fun onBackPressed() {
        // 调用Widget的返回处理
        if (storyWidget?.canBackPress() == false) {
            return
        }
        super.onBackPressed()
    }
}
