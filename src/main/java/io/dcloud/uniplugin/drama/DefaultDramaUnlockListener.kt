/*
 * Wraps an optional unlock listener and confirms every unlock request right away as an ad unlock
 * of lockSet episodes, logging each flow's start and end before forwarding it to the wrapped
 * listener.
 */
package io.dcloud.uniplugin.drama

import android.util.Log
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXDramaUnlockInfo
import com.bytedance.sdk.djx.model.DJXDramaUnlockMethod

/**
 * 短剧解锁事件监听
 */
class DefaultDramaUnlockListener @JvmOverloads constructor(
    private val lockSet: Int,
    private val listener: IDJXDramaUnlockListener? = null
) : IDJXDramaUnlockListener {

    /**
     * 解锁事件开始
     */
    override fun unlockFlowStart(
        drama: DJXDrama,
        callback: IDJXDramaUnlockListener.UnlockCallback,
        params: Map<String, Any>?
    ) {
        // 直接确认以广告方式解锁 lockSet 集
        callback.onConfirm(DJXDramaUnlockInfo(drama.id, lockSet, DJXDramaUnlockMethod.METHOD_AD, false))

        Log.d("DJXListener", "unlockFlowStart: ${drama}")

        // This call comes after the callback has already been confirmed above, so the wrapped
        // listener sees a flow that is already approved.
        listener?.unlockFlowStart(drama, callback, params)
    }

    /**
     * 解锁事件结束
     */
    override fun unlockFlowEnd(
        drama: DJXDrama,
        errCode: IDJXDramaUnlockListener.UnlockErrorStatus?,
        params: Map<String, Any>?
    ) {
        Log.d("DJXListener", "unlockFlowEnd: ${drama}, errCode=${errCode}")

        listener?.unlockFlowEnd(drama, errCode, params)
    }

    override fun showCustomAd(
        drama: DJXDrama?,
        callback: IDJXDramaUnlockListener.CustomAdCallback?
    ) {
        // Defers to the interface's default implementation with no added behaviour.
        super.showCustomAd(drama, callback)
    }
}
