package io.dcloud.uniplugin.drama

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 频道切换Tabs（推荐 0 / 剧场 1），叠加在滑滑流视频上方
 *
 * A tap reports the tab through the listener. The mark moves only through selectTab: the tabs sit
 * on the 推荐 feed, and a tap on 剧场 leaves that feed (another page or fragment is shown), so
 * the mark keeps showing the channel of the feed the tabs are on. It starts on 推荐.
 */
class ChannelTabsView(context: Context) : LinearLayout(context) {

    private val tabs: List<TextView>
    private var listener: ((Int) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        val density = resources.displayMetrics.density
        tabs = listOf("推荐", "剧场").mapIndexed { index, title ->
            TextView(context).apply {
                text = title
                gravity = Gravity.CENTER
                val padH = (14 * density).toInt()
                val padV = (8 * density).toInt()
                setPadding(padH, padV, padH, padV)
                // The shadow keeps the text readable on bright video frames.
                setShadowLayer(4f, 0f, 1f, 0x99000000.toInt())
                setOnClickListener { listener?.invoke(index) }
                this@ChannelTabsView.addView(this)
            }
        }
        selectTab(0)
    }

    /**
     * 标记选中的Tab：选中为白色粗体大字，未选中为半透明灰白普通字
     */
    fun selectTab(index: Int) {
        tabs.forEachIndexed { i, tab ->
            val selected = i == index
            tab.isSelected = selected
            tab.setTextColor(if (selected) Color.WHITE else 0xB3FFFFFF.toInt())
            tab.textSize = if (selected) 18f else 16f
            tab.typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }

    fun setOnTabSelectedListener(listener: (Int) -> Unit) {
        this.listener = listener
    }
}
