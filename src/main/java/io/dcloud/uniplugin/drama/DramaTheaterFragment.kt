/*
 * Builds a three-column grid of dramas on a black background and fills it from the drama SDK when
 * its view is created. onCreateView makes a padded RecyclerView that uses the fragment's adapter.
 * onViewCreated then calls loadDramaList, which asks the SDK service for the first page. On
 * success it replaces the contents of the shared list and notifies the adapter. A tap on a grid
 * item reaches openDramaPlayer through the adapter's click lambda, which starts
 * DramaPlayerActivity with the drama's id and the free, unlock and reward settings read from
 * DramaConfig.
 */
package io.dcloud.uniplugin.drama

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers

/**
 * 自定义剧场Fragment：短剧宫格列表，点击打开短剧播放页
 *
 * 使用方式：DramaHomeFragment 把 DramaTheaterFragment.newInstance() 放进自己的容器
 */
class DramaTheaterFragment : Fragment() {

    companion object {
        private const val TAG = "DramaTheaterFragment"
        private const val SPAN_COUNT = 3
        private const val PAGE_SIZE = 20  // 单页上限（SDK 每页 1~20）

        fun newInstance(): DramaTheaterFragment {
            return DramaTheaterFragment()
        }
    }

    // The adapter keeps this list by reference, so every change is followed by a notify.
    private val dramaList = mutableListOf<DJXDrama>()
    /**
     * The adapter is a field of the fragment, so a view built again by onCreateView gets this same
     * adapter and list.
     */
    private val dramaAdapter = DramaAdapter(dramaList) { drama -> openDramaPlayer(drama) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.d(TAG, "========== 创建剧场Fragment视图 ==========")
        // The 6dp padding is turned into pixels; at density 3 it is 18px on each side.
        val padding = (6 * resources.displayMetrics.density).toInt()
        return RecyclerView(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
            setPadding(padding, padding, padding, padding)
            // With clipToPadding off, rows scroll through the padded band instead of being cut off
            // at its edge.
            clipToPadding = false
            layoutManager = GridLayoutManager(context, SPAN_COUNT)
            adapter = dramaAdapter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs on every view creation, so a rebuilt view fetches the list again.
        loadDramaList()
    }

    /**
     * 请求短剧列表（第1页）；失败时列表保持为空，只记录日志
     */
    private fun loadDramaList() {
        try {
            // Only page 1 is requested, so the grid shows at most PAGE_SIZE (20) dramas and no
            // more pages are loaded.
            DJXSdk.service().requestAllDrama(
                1,
                PAGE_SIZE,
                false,
                object : IDJXService.IDJXCallback<List<DJXDrama>> {
                    override fun onSuccess(dataList: List<DJXDrama>?, others: DJXOthers?) {
                        // Clearing first makes a repeated load replace the list instead of
                        // appending to it; a null dataList leaves the grid empty.
                        dramaList.clear()
                        dataList?.let { dramaList.addAll(it) }
                        dramaAdapter.notifyDataSetChanged()
                        Log.d(TAG, "✅ 获取剧场短剧成功，共${dramaList.size}条")
                    }

                    // On error the list is not touched, so whatever an earlier load put there
                    // stays on screen.
                    override fun onError(error: DJXError) {
                        Log.e(TAG, "❌ 获取剧场短剧失败: ${error.code} ${error.msg}")
                    }
                })
        } catch (e: Exception) {
            // This catches only exceptions thrown while the request is made; failures reported
            // later arrive in onError.
            Log.e(TAG, "❌ 获取剧场短剧异常", e)
        }
    }

    /**
     * 打开短剧播放页（参数与 DramaModule.openDramaPlayer 一致，从第1集开始）
     */
    private fun openDramaPlayer(drama: DJXDrama) {
        // If the fragment is no longer attached, context is null and the tap is ignored.
        val context = context ?: return
        Log.d(TAG, "🎬 点击短剧: ${drama.id} ${drama.title}")
        try {
            val intent = Intent(context, DramaPlayerActivity::class.java).apply {
                // The id is stored as a Long extra, so the reader must use getLongExtra.
                putExtra("dramaId", drama.id.toLong())
                putExtra("index", 1)
                putExtra("freeSet", DramaConfig.getDramaFreeSet(context))
                putExtra("unlockSet", DramaConfig.getDramaUnlockSet(context))
                putExtra("rewardAdId", DramaConfig.getDramaRewardAdId(context))
            }
            // If the activity cannot be started, for example ActivityNotFoundException, the error
            // is logged and the tap does nothing.
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "❌ 打开短剧播放页失败", e)
        }
    }
}
