/*
 * Wraps the SDK drama detail widget in a fragment. newInstance stores the drama id, start index,
 * freeSet, unlockSet and rewardAdId in the arguments bundle. onCreateView reads them back, builds
 * a container with a fixed id and, only when the SDK has started, creates the widget and adds its
 * fragment as a child into that container. Failures are only logged and leave the container empty;
 * the widget lives from view creation until onDestroyView destroys it.
 */
package io.dcloud.uniplugin.drama

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXWidget
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams

/**
 * 短剧播放页Fragment
 * 
 * 使用方式：
 * val fragment = DramaPlayerFragment.newInstance(dramaId, index, freeSet, unlockSet, rewardAdId)
 * supportFragmentManager.beginTransaction().add(containerId, fragment).commitAllowingStateLoss()
 */
class DramaPlayerFragment : Fragment() {

    companion object {
        private const val TAG = "DramaPlayerFragment"
        private const val ARG_DRAMA_ID = "dramaId"
        private const val ARG_INDEX = "index"
        private const val ARG_FREE_SET = "freeSet"
        private const val ARG_UNLOCK_SET = "unlockSet"
        private const val ARG_REWARD_AD_ID = "rewardAdId"

        fun newInstance(
            dramaId: Long,
            index: Int,
            freeSet: Int,
            unlockSet: Int,
            rewardAdId: String?
        ): DramaPlayerFragment {
            val fragment = DramaPlayerFragment()
            val args = Bundle().apply {
                putLong(ARG_DRAMA_ID, dramaId)
                putInt(ARG_INDEX, index)
                putInt(ARG_FREE_SET, freeSet)
                putInt(ARG_UNLOCK_SET, unlockSet)
                putString(ARG_REWARD_AD_ID, rewardAdId)
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Replaced on each onCreateView that succeeds and destroyed in onDestroyView, so a recreated
     * view gets a fresh widget.
     */
    private var dramaWidget: IDJXWidget? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.d(TAG, "========== 创建播放页Fragment ==========")
        
        val frameLayout = FrameLayout(requireContext()).apply {
            // A fixed id: a child fragment kept or restored with this fragment finds its
            // container again.
            id = R.id.drama_player_container
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }

        // 获取参数
        val dramaId = arguments?.getLong(ARG_DRAMA_ID) ?: 0L
        val index = arguments?.getInt(ARG_INDEX) ?: 1
        val freeSet = arguments?.getInt(ARG_FREE_SET) ?: 5
        val unlockSet = arguments?.getInt(ARG_UNLOCK_SET) ?: 2
        val rewardAdId = arguments?.getString(ARG_REWARD_AD_ID)

        Log.d(TAG, "播放参数: dramaId=$dramaId, index=$index, freeSet=$freeSet, " +
                "unlockSet=$unlockSet, rewardAdId=$rewardAdId")

        // 检查SDK并创建Widget
        if (DJXSdk.isStartSuccess()) {
            // The widget's fragment is committed on the child manager into frameLayout before
            // frameLayout is returned; the transaction is scheduled, so it runs once the view is
            // attached.
            initDramaPlayer(frameLayout, dramaId, index, freeSet, unlockSet, rewardAdId)
        } else {
            Log.e(TAG, "❌ 短剧SDK未初始化")
        }

        return frameLayout
    }

    private fun initDramaPlayer(
        container: FrameLayout,
        dramaId: Long,
        index: Int,
        freeSet: Int,
        unlockSet: Int,
        rewardAdId: String?
    ) {
        // Any exception from building the config, params or widget is caught below and only
        // logged, so the fragment keeps an empty container.
        try {
            // 配置解锁广告模式
            val config = DJXDramaDetailConfig.obtain(
                DJXDramaUnlockAdMode.MODE_COMMON,
                freeSet,
                DefaultDramaUnlockListener(unlockSet)
            )

            // 配置播放页参数
            val params = DJXWidgetDramaDetailParams.obtain(
                dramaId,
                index,
                config
            )

            // 创建播放页Widget
            dramaWidget = DJXSdk.factory().createDramaDetail(params)

            // 获取Fragment并添加到容器
            dramaWidget?.let { widget ->
                val fragment = widget.fragment
                // Unlike DramaHomeActivity, a missing fragment or widget closes nothing here; the
                // host stays on an empty container.
                if (fragment != null) {
                    childFragmentManager.beginTransaction()
                        .replace(container.id, fragment)
                        .commitAllowingStateLoss()
                    Log.d(TAG, "✅ 播放页初始化成功")
                } else {
                    Log.e(TAG, "❌ Widget的Fragment为null")
                }
            } ?: run {
                Log.e(TAG, "❌ 创建Widget失败")
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ 初始化播放页异常", e)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Tied to the view rather than the fragment, matching where the widget is created.
        dramaWidget?.destroy()
        Log.d(TAG, "播放页Fragment已销毁")
    }
}
