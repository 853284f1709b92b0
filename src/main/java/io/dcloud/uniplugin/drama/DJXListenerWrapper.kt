package io.dcloud.uniplugin.drama

import android.util.Log
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaHomeListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDrawListener

/**
 * The Draw, Drama and Home wrappers share this tag. The unlock wrapper logs under its own tag.
 */
private const val TAG = "DJXListener"

/**
 * 默认的短剧Draw监听器：打印日志并转发给外部监听器
 */
internal class DefaultDrawListener(private val outer: IDJXDrawListener?) : IDJXDrawListener {

    /**
     * Every override logs first and then forwards. When outer is null, the event is only logged.
     */
    override fun onPageScrollStateChanged(state: Int) {
        Log.d(TAG, "[DJX] onPageScrollStateChanged: state=$state")
        // An extra marker line is logged only for state 0. Every state is still forwarded.
        if (state == 0) {
            Log.d(TAG, "[DJX] ==>> onPageScrollStateChanged")
        }
        outer?.onPageScrollStateChanged(state)
    }

    override fun onDJXClose() {
        Log.i(TAG, "========== 短剧Draw被关闭 ==========")
        outer?.onDJXClose()
    }

    override fun onDJXRequestStart() {
        Log.i(TAG, "[DJX] onDJXRequestStart: 开始请求")
        outer?.onDJXRequestStart()
    }

    override fun onDJXRequestFail(code: Int, msg: String?, map: Map<*, *>?) {
        // The extra map is forwarded but not logged here, unlike the Drama listener's failure log.
        Log.e(TAG, "[DJX] onDJXRequestFail: code=$code, msg=$msg")
        outer?.onDJXRequestFail(code, msg, map)
    }

    override fun onDJXRequestSuccess(map: Map<*, *>?) {
        Log.i(TAG, "[DJX] onDJXRequestSuccess: 请求成功")
        outer?.onDJXRequestSuccess(map)
    }

    override fun onDJXAdShow(map: Map<*, *>?) {
        Log.d(TAG, "[DJX] onDJXAdShow")
        outer?.onDJXAdShow(map)
    }

    override fun onDJXAdClick(map: Map<*, *>?) {
        Log.d(TAG, "[DJX] onDJXAdClick")
        outer?.onDJXAdClick(map)
    }
}

/**
 * 默认的短剧监听器：打印日志并转发给外部监听器
 */
internal class DefaultDramaListener(private val outer: IDJXDramaListener?) : IDJXDramaListener {
    override fun onDJXRequestStart() {
        Log.i(TAG, "[Drama] ==>> onDJXRequestStart: 开始请求")
        outer?.onDJXRequestStart()
    }

    override fun onDJXRequestFail(errCode: Int, errMsg: String?, map: Map<*, *>?) {
        Log.e(TAG, "[Drama] ==>> onDJXRequestFail: code=$errCode, msg=$errMsg, map=$map")
        outer?.onDJXRequestFail(errCode, errMsg, map)
    }

    override fun onDJXRequestSuccess(map: Map<*, *>?) {
        Log.i(TAG, "[Drama] ==>> onDJXRequestSuccess: 请求成功")
        outer?.onDJXRequestSuccess(map)
    }

    override fun onDJXAdFail(errCode: Int, errMsg: String?) {
        // Ad failures get a banner line plus a detail line, so they stand out in the log.
        Log.e(TAG, "========== 短剧广告失败 ==========")
        Log.e(TAG, "[Drama] ==>> onDJXAdFail: code=$errCode, msg=$errMsg")
        outer?.onDJXAdFail(errCode, errMsg)
    }

    override fun onDJXAdRenderFail(errCode: Int, errMsg: String?) {
        Log.e(TAG, "[Drama] ==>> onDJXAdRenderFail: code=$errCode, msg=$errMsg")
        outer?.onDJXAdRenderFail(errCode, errMsg)
    }

    override fun onDJXAdShow(map: Map<*, *>?) {
        Log.d(TAG, "[Drama] ==>> onDJXAdShow")
        outer?.onDJXAdShow(map)
    }

    override fun onDJXAdClick(map: Map<*, *>?) {
        Log.d(TAG, "[Drama] ==>> onDJXAdClick")
        outer?.onDJXAdClick(map)
    }

    override fun onDJXDramaSelect(sdkDrama: com.bytedance.sdk.djx.model.DJXDrama?, map: Map<*, *>?) {
        Log.i(TAG, "========== 短剧被选中 ==========")
        Log.i(TAG, "[Drama] ==>> onDJXDramaSelect: drama=$sdkDrama, map=$map")
        outer?.onDJXDramaSelect(sdkDrama, map)
    }

    override fun onDJXDramaUnlock(sdkDrama: com.bytedance.sdk.djx.model.DJXDrama?, map: Map<*, *>?) {
        Log.i(TAG, "========== 短剧解锁 ==========")
        Log.d(TAG, "[Drama] ==>> onDJXDramaUnlock: drama=$sdkDrama, map=$map")
        outer?.onDJXDramaUnlock(sdkDrama, map)
    }

    override fun onDJXDramaFavor(sdkDrama: com.bytedance.sdk.djx.model.DJXDrama?) {
        // The safe call means a null drama logs as "null" instead of throwing.
        Log.i(TAG, "[Drama] ==>> onDJXDramaFavor: ${sdkDrama?.title}")
        outer?.onDJXDramaFavor(sdkDrama)
    }

    override fun onDJXDramaShare(sdkDrama: com.bytedance.sdk.djx.model.DJXDrama?) {
        Log.i(TAG, "[Drama] ==>> onDJXDramaShare: ${sdkDrama?.title}")
        outer?.onDJXDramaShare(sdkDrama)
    }

    override fun onDJXDramaEnter(sdkDrama: com.bytedance.sdk.djx.model.DJXDrama?) {
        Log.i(TAG, "[Drama] ==>> onDJXDramaEnter: ${sdkDrama?.title}")
        outer?.onDJXDramaEnter(sdkDrama)
    }
}

/**
 * 默认的短剧解锁监听器：打印日志并转发给外部监听器
 */
internal class DefaultDramaUnlockListener(
    private val dramaUnlockSet: Int,
    private val outer: IDJXDramaUnlockListener?
) : IDJXDramaUnlockListener {
    
    /**
     * This is a per-instance val and not a file constant, so it does not clash with the shared
     * TAG.
     */
    private val TAG_UNLOCK = "DJXDramaUnlockListener"

    override fun canDramaAwardAdUnlock(
        sdkDrama: com.bytedance.sdk.djx.model.DJXDrama?,
        episodeIndex: Int
    ): Boolean {
        // The local rule gives dramaUnlockSet=3 → true, and dramaUnlockSet=0 or a negative value →
        // false.
        val title = sdkDrama?.title
        // 配置的每次解锁集数大于0时允许激励解锁
        val canUnlock = dramaUnlockSet > 0
        // This logs the local result. When outer is set, the value actually returned can differ
        // from it.
        Log.d(TAG_UNLOCK, "canDramaAwardAdUnlock: drama=$title, episode=$episodeIndex, unlockSet=$dramaUnlockSet, result=$canUnlock")
        // An outer listener's answer always wins. The local rule is used only when outer is null.
        val result = outer?.canDramaAwardAdUnlock(sdkDrama, episodeIndex) ?: canUnlock
        return result
    }

    override fun onDramaAwardAdUnlock(
        canUnlock: Boolean,
        map: Map<*, *>?,
        sdkDrama: com.bytedance.sdk.djx.model.DJXDrama?,
        episodeIndex: Int
    ) {
        Log.i(TAG_UNLOCK, "========== 短剧解锁激励回调 ==========")
        Log.i(TAG_UNLOCK, "onDramaAwardAdUnlock: drama=${sdkDrama?.title}, episode=$episodeIndex, canUnlock=$canUnlock, extra=$map")
        // canUnlock is passed through unchanged. This wrapper does not decide the reward outcome.
        outer?.onDramaAwardAdUnlock(canUnlock, map, sdkDrama, episodeIndex)
    }

    override fun onDramaAdShow(sdkDrama: com.bytedance.sdk.djx.model.DJXDrama?, extra: Map<*, *>?) {
        Log.d(TAG_UNLOCK, "onDramaAdShow: ${sdkDrama?.title}, extra=$extra")
        outer?.onDramaAdShow(sdkDrama, extra)
    }

    override fun onDramaAdClick(
        sdkDrama: com.bytedance.sdk.djx.model.DJXDrama?,
        extra: Map<*, *>?
    ) {
        Log.d(TAG_UNLOCK, "onDramaAdClick: ${sdkDrama?.title}")
        outer?.onDramaAdClick(sdkDrama, extra)
    }

    override fun onDramaAdSkip(
        showSec: Int,
        sdkDrama: com.bytedance.sdk.djx.model.DJXDrama?,
        extra: Map<*, *>?
    ) {
        Log.d(TAG_UNLOCK, "onDramaAdSkip: showSec=$showSec, ${sdkDrama?.title}")
        outer?.onDramaAdSkip(showSec, sdkDrama, extra)
    }

    override fun onDramaAdClose(
        showSec: Int,
        sdkDrama: com.bytedance.sdk.djx.model.DJXDrama?,
        extra: Map<*, *>?
    ) {
        Log.d(TAG_UNLOCK, "onDramaAdClose: showSec=$showSec, ${sdkDrama?.title}")
        outer?.onDramaAdClose(showSec, sdkDrama, extra)
    }

    override fun onDramaAdFinish(
        sdkDrama: com.bytedance.sdk.djx.model.DJXDrama?,
        extra: Map<*, *>?
    ) {
        Log.d(TAG_UNLOCK, "onDramaAdFinish: ${sdkDrama?.title}")
        outer?.onDramaAdFinish(sdkDrama, extra)
    }

    override fun onDramaClose(isDramaEnd: Boolean, extra: Map<*, *>?) {
        Log.d(TAG_UNLOCK, "onDramaClose: isDramaEnd=$isDramaEnd")
        outer?.onDramaClose(isDramaEnd, extra)
    }
}

/**
 * 默认的短剧首页监听器：打印日志并转发给外部监听器
 */
internal class DefaultDramaHomeListener(private val outer: IDJXDramaHomeListener?) : IDJXDramaHomeListener {
    /**
     * This is the only callback this wrapper overrides. Other interface members keep the
     * interface's own behaviour.
     */
    override fun onDramaHomeChannelSelect(channel: com.bytedance.sdk.djx.model.DJXDramaHomeChannel?) {
        Log.i(TAG, "[DramaHome] ==>> onDramaHomeChannelSelect: channel=$channel")
        outer?.onDramaHomeChannelSelect(channel)
    }
}
