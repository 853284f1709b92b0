/*
 * Decorators for SDK callbacks: each callback is logged under the shared tag and then forwarded
 * unchanged to an optional outer listener. This lets DJXHolder always hand the SDK a non-null
 * listener even when its caller passes none. With a null outer listener, events are only logged.
 * DefaultDrawListener extends the SDK's draw listener class, and DefaultDramaListener implements
 * the drama listener interface. Neither keeps state beyond the outer reference.
 */
package io.dcloud.uniplugin.drama

import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDrawListener
import com.bytedance.sdk.djx.model.DJXDrama

/**
 * The Draw and Drama wrappers share this tag.
 */
private const val TAG = "DJXListener"

/**
 * 默认的短剧Draw监听器：打印日志并转发给外部监听器
 */
internal class DefaultDrawListener(private val outer: IDJXDrawListener?) : IDJXDrawListener() {

    /**
     * Every override follows the same order: log first, then forward with the same arguments, so
     * the outer listener sees exactly what the SDK sent.
     */
    override fun onPageScrollStateChanged(state: Int) {
        Log.d(TAG, "[DJX] onPageScrollStateChanged: state=$state")
        // State 0 gets one extra log line; forwarding is the same for every state.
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
        // Only code and message are logged here; the map is forwarded but not printed, unlike the
        // drama wrapper's failure log.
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

    override fun createCustomView(viewGroup: ViewGroup?, map: Map<String, Any>?): View? {
        // Nothing is logged for this callback. Without an outer listener it returns null, so no
        // custom view is supplied.
        return outer?.createCustomView(viewGroup, map)
    }
}

/**
 * 默认的短剧监听器：打印日志并转发给外部监听器
 */
internal class DefaultDramaListener(private val outer: IDJXDramaListener?) : IDJXDramaListener {
    /**
     * These callbacks come from the drama detail config that DJXHolder.loadDramaDraw builds.
     */
    override fun onDJXRequestStart() {
        Log.i(TAG, "[Drama] ==>> onDJXRequestStart: 开始请求")
        outer?.onDJXRequestStart()
    }

    override fun onDJXRequestFail(errCode: Int, errMsg: String?, map: Map<*, *>?) {
        // The whole map is printed through its toString, which can make the log line long.
        Log.e(TAG, "[Drama] ==>> onDJXRequestFail: code=$errCode, msg=$errMsg, map=$map")
        outer?.onDJXRequestFail(errCode, errMsg, map)
    }

    override fun onDJXRequestSuccess(map: Map<*, *>?) {
        Log.i(TAG, "[Drama] ==>> onDJXRequestSuccess: 请求成功")
        outer?.onDJXRequestSuccess(map)
    }

    override fun onDJXAdFail(errCode: Int, errMsg: String?) {
        Log.e(TAG, "========== 短剧广告失败 ==========")
        // Ad failures log a banner line before the details so they stand out in logcat.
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

    override fun onDJXDramaSelect(sdkDrama: DJXDrama?, map: Map<*, *>?) {
        Log.i(TAG, "========== 短剧被选中 ==========")
        // The drama object and the map are printed through their toString.
        Log.i(TAG, "[Drama] ==>> onDJXDramaSelect: drama=$sdkDrama, map=$map")
        outer?.onDJXDramaSelect(sdkDrama, map)
    }

    override fun onDJXDramaUnlock(sdkDrama: DJXDrama?, map: Map<*, *>?) {
        Log.i(TAG, "========== 短剧解锁 ==========")
        Log.d(TAG, "[Drama] ==>> onDJXDramaUnlock: drama=$sdkDrama, map=$map")
        outer?.onDJXDramaUnlock(sdkDrama, map)
    }

    override fun onDJXDramaFavor(sdkDrama: DJXDrama?) {
        // A null drama logs "null" for the title because of the safe call; forwarding still
        // happens.
        Log.i(TAG, "[Drama] ==>> onDJXDramaFavor: ${sdkDrama?.title}")
        outer?.onDJXDramaFavor(sdkDrama)
    }

    override fun onDJXDramaShare(sdkDrama: DJXDrama?) {
        Log.i(TAG, "[Drama] ==>> onDJXDramaShare: ${sdkDrama?.title}")
        outer?.onDJXDramaShare(sdkDrama)
    }

    override fun onDJXDramaEnter(sdkDrama: DJXDrama?) {
        // A null drama is forwarded as null; the outer listener must handle it.
        Log.i(TAG, "[Drama] ==>> onDJXDramaEnter: ${sdkDrama?.title}")
        outer?.onDJXDramaEnter(sdkDrama)
    }
}

