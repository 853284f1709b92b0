/*
 * Builds each RecyclerView row in code: a card with a cover image, a bottom fade strip, a two-line
 * title, a status badge at the top end and a level badge at the top start. createItemView keeps
 * the four child views in a private ViewHolder object stored in the container's tag.
 * DramaViewHolder reads that tag once when it is constructed. bind then fills those views from a
 * DJXDrama each time a row is bound or rebound. A tap anywhere on the row passes the bound drama
 * to the onItemClick function given by the caller.
 */
package io.dcloud.uniplugin.drama

import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bytedance.sdk.djx.model.DJXDrama

/**
 * 短剧列表适配器
 */
class DramaAdapter(
    private val dramaList: List<DJXDrama>,
    private val onItemClick: (DJXDrama) -> Unit
) : RecyclerView.Adapter<DramaAdapter.DramaViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DramaViewHolder {
        // 创建简单的布局
        val itemView = createItemView(parent)
        // DramaViewHolder casts itemView.tag to ViewHolder, so every item view must come from
        // createItemView.
        return DramaViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: DramaViewHolder, position: Int) {
        // position runs from 0 until getItemCount(); the adapter reads the list it was given on
        // each bind and keeps no copy of its own.
        val drama = dramaList[position]
        holder.bind(drama)
    }

    /**
     * The size is read on every call, not cached.
     */
    override fun getItemCount(): Int = dramaList.size

    /**
     * 用代码创建卡片样式的列表项，各子视图引用保存在 tag 中
     */
    private fun createItemView(parent: ViewGroup): View {
        val context = parent.context
        // All dp sizes below are multiplied by this factor and truncated by toInt(); for example,
        // at density 2.625, 200dp gives 525px and 6dp gives 15.75, which becomes 15px.
        val density = context.resources.displayMetrics.density

        // 主容器 - 高度200dp，带外边距
        val container = FrameLayout(context).apply {
            // RecyclerView.LayoutParams is used because this container is the row itself; its
            // fixed height does not depend on the cover image's size.
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (200 * density).toInt()
            ).apply {
                setMargins((6 * density).toInt(), (6 * density).toInt(),
                          (6 * density).toInt(), (6 * density).toInt())
            }
        }

        // 卡片容器 - 圆角、背景色
        val card = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // This dark fill shows behind the cover while it loads and around any transparent
            // parts of the image.
            background = GradientDrawable().apply {
                cornerRadius = 8 * density
                setColor(0xFF1E1E1E.toInt()) // 深色背景
            }
        }
        container.addView(card)

        // 封面图片 - 占满整个卡片
        val coverImage = ImageView(context).apply {
            id = View.generateViewId()
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        // FrameLayout draws children in the order they are added, so the cover is at the bottom
        // and each later view draws over it: fade strip, title, then the two badges.
        card.addView(coverImage)

        // 渐变遮罩 - 黑色渐变，提升可读性
        val gradientOverlay = View(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (80 * density).toInt()
            ).apply {
                gravity = Gravity.BOTTOM
            }
            // With BOTTOM_TOP, the first colour sits at the bottom edge and fades to fully
            // transparent at the top of the 80dp strip, so the title keeps contrast against bright
            // covers.
            background = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(0xDD000000.toInt(), 0x00000000)
            )
        }
        card.addView(gradientOverlay)

        // 标题 - 底部白色文字（在渐变遮罩上）
        val titleText = TextView(context).apply {
            id = View.generateViewId()
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM
                val padding = (10 * density).toInt()
                // The 10dp side and bottom margins keep the text inside the fade strip; two lines
                // at 13sp fit within its 80dp.
                setMargins(padding, 0, padding, padding)
            }
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 13f
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }
        card.addView(titleText)

        // 状态标签 - 右上角半透明背景
        val statusBadge = TextView(context).apply {
            id = View.generateViewId()
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // END follows the layout direction, so in right-to-left locales the status badge
                // moves to the left and the level badge to the right.
                gravity = Gravity.TOP or Gravity.END
                val margin = (8 * density).toInt()
                setMargins(0, margin, margin, 0)
            }
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 10f
            val padH = (8 * density).toInt()
            val padV = (3 * density).toInt()
            setPadding(padH, padV, padH, padV)
            background = GradientDrawable().apply {
                cornerRadius = 10 * density
                setColor(0xAA000000.toInt()) // 半透明黑色背景
            }
        }
        card.addView(statusBadge)

        // 等级徽章（S/A/B级）- 根据levelLabel动态显示
        val levelBadge = TextView(context).apply {
            id = View.generateViewId()
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP or Gravity.START
                val margin = (8 * density).toInt()
                setMargins(margin, margin, 0, 0)
            }
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 10f
            // Fake bold thickens the stroke in the paint without needing a bold typeface.
            paint.isFakeBoldText = true
            val padH = (6 * density).toInt()
            val padV = (3 * density).toInt()
            setPadding(padH, padV, padH, padV)
            // The background has a radius but no colour here; bind replaces the whole drawable
            // whenever the badge is shown.
            background = GradientDrawable().apply {
                cornerRadius = 4 * density
                // 背景色根据level动态设置
            }
        }
        card.addView(levelBadge)

        // 创建ViewHolder并保存引用
        val viewHolder = ViewHolder(coverImage, titleText, statusBadge, levelBadge)
        // The tag carries the child references from creation to DramaViewHolder without
        // findViewById calls.
        container.tag = viewHolder

        return container
    }

    inner class DramaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Read once per holder; the same four views are reused on every later bind of this holder.
         */
        private val viewHolder = itemView.tag as ViewHolder

        fun bind(drama: DJXDrama) {
            // Read on each bind, so the corner and badge radii follow the current display metrics.
            val density = itemView.context.resources.displayMetrics.density
            // 设置封面：按屏幕密度应用圆角，并设置占位图和错误图
            // The corner radius scales with density, so 12dp at density 3.0 gives 36px.
            // The placeholder shows while the image loads and the error drawable shows if
            // it fails.
            Glide.with(itemView.context)
                .load(drama.coverImage)
                .apply(
                    RequestOptions()
                        .transform(RoundedCorners((12 * density).toInt()))
                        .placeholder(android.R.drawable.ic_menu_gallery)
                        .error(android.R.drawable.ic_menu_report_image)
                )
                .into(viewHolder.coverImage)

            // 设置标题
            viewHolder.titleText.text = drama.title

            // 设置状态标签
            viewHolder.statusBadge.text = if (drama.status == 0) "完结" else "更新中"

            // 设置等级徽章（根据levelLabel动态显示S/A/B级，带渐变背景和发光效果）
            // 1, 2 and 3 map to S, A and B. Any other value hides the badge. Holders are recycled,
            // so each shown branch must set the text, background, shadow and visibility again.
            when (drama.levelLabel) {
                1 -> {
                    // S级 - 红色渐变背景
                    viewHolder.levelBadge.text = "S级"
                    val gradient = GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        intArrayOf(0xFFFF3366.toInt(), 0xFFFF6B6B.toInt())
                    )
                    // The radius is truncated to whole pixels, e.g. density 2.625 gives 15.75 and
                    // then 15f; the same applies in the A and B branches.
                    gradient.cornerRadius = (6 * density).toInt().toFloat()
                    viewHolder.levelBadge.background = gradient
                    // The shadow layer applies to the badge text, not its background; its radius
                    // of 12 is in pixels and does not scale with density.
                    viewHolder.levelBadge.setShadowLayer(12f, 0f, 0f, 0xFFFF3366.toInt())
                    viewHolder.levelBadge.visibility = View.VISIBLE
                }
                2 -> {
                    // A级 - 黄色渐变背景
                    viewHolder.levelBadge.text = "A级"
                    val gradient = GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        intArrayOf(0xFFFFB84D.toInt(), 0xFFFFD700.toInt())  // 黄色渐变
                    )
                    gradient.cornerRadius = (6 * density).toInt().toFloat()
                    viewHolder.levelBadge.background = gradient
                    viewHolder.levelBadge.setShadowLayer(12f, 0f, 0f, 0xFFFFB84D.toInt())
                    viewHolder.levelBadge.visibility = View.VISIBLE
                }
                3 -> {
                    // B级 - 蓝色渐变背景
                    viewHolder.levelBadge.text = "B级"
                    val gradient = GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        intArrayOf(0xFF00D9FF.toInt(), 0xFF4DAFFF.toInt())  // 蓝色渐变
                    )
                    gradient.cornerRadius = (6 * density).toInt().toFloat()
                    viewHolder.levelBadge.background = gradient
                    viewHolder.levelBadge.setShadowLayer(12f, 0f, 0f, 0xFF00D9FF.toInt())
                    viewHolder.levelBadge.visibility = View.VISIBLE
                }
                else -> {
                    // 无等级或0，隐藏徽章
                    viewHolder.levelBadge.visibility = View.GONE
                }
            }

            // 点击事件
            itemView.setOnClickListener {
                // The listener is set again on every bind, so it always captures the drama
                // currently shown.
                onItemClick(drama)
            }
        }
    }

    /**
     * Holds plain references to the row's views; as a private data class it only bridges
     * createItemView and DramaViewHolder.
     */
    private data class ViewHolder(
        val coverImage: ImageView,
        val titleText: TextView,
        val statusBadge: TextView,
        val levelBadge: TextView
    )
}
