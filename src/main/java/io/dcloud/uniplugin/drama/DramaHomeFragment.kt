/*
 * Hosts DramaTheaterFragment as a child inside a full-screen FrameLayout with a fixed id.
 * onCreateView builds and stores the container, and onViewCreated adds the theater fragment into
 * it only on a fresh start, leaving a restored start to the child fragment manager.
 */
package io.dcloud.uniplugin.drama

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

/**
 * 短剧聚合页Fragment（自定义样式版本）
 * 
 * ⭐ 核心特性：使用自定义剧场Fragment作为聚合页
 * 
 * 使用方式：
 * supportFragmentManager.beginTransaction()
 *     .add(containerId, DramaHomeFragment.newInstance())
 *     .commitAllowingStateLoss()
 */
class DramaHomeFragment : Fragment() {

    companion object {
        private const val TAG = "DramaHomeFragment"

        /**
         * 创建Fragment实例
         */
        fun newInstance(): DramaHomeFragment {
            return DramaHomeFragment()
        }
    }

    /**
     * Set in onCreateView and read in onViewCreated, which the framework calls afterwards, so it
     * is initialised before use.
     */
    private lateinit var container: FrameLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.d(TAG, "========== 创建聚合页Fragment视图（自定义） ==========")
        
        // 创建容器（用于承载自定义剧场Fragment）
        val frameLayout = FrameLayout(requireContext()).apply {
            // A fixed id: the child fragment restored with this fragment finds its container again.
            id = R.id.drama_home_container
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        this.container = frameLayout

        return frameLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // 加载自定义剧场Fragment
        if (savedInstanceState == null) {
            val theaterFragment = DramaTheaterFragment.newInstance()
            childFragmentManager.beginTransaction()
                .replace(container.id, theaterFragment)
                .commitAllowingStateLoss()
            Log.d(TAG, "✅ 自定义剧场Fragment已添加")
        }
    }
}
