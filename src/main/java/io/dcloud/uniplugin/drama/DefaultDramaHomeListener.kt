/*
 * Wraps an optional drama-home listener: each item click runs the base handling, is logged under
 * the DJXListener tag, then reaches the wrapped listener if one was given.
 */
package io.dcloud.uniplugin.drama

import android.util.Log
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaHomeListener
import com.bytedance.sdk.djx.model.DJXDrama

/**
 * 短剧列表事件监听
 */
class DefaultDramaHomeListener @JvmOverloads constructor(
    private val listener: IDJXDramaHomeListener? = null
) : IDJXDramaHomeListener() {

    override fun onItemClick(drama: DJXDrama?, params: MutableMap<String, Any>?) {
        super.onItemClick(drama, params)
        Log.d("DJXListener", "onItemClick: ${drama}, $params")
        listener?.onItemClick(drama, params)
    }
}
