/*
 * Answers the SDK's login requests by asking the user, on the current Activity, whether to
 * continue, then passes the choice back through the SDK callback. The Activity comes from a
 * companion property that other code must set. It is held by a weak reference, so a collected
 * Activity reads as null. When no usable Activity exists, or setting up the dialog throws, the
 * request is answered with true and no prompt is shown.
 */
package io.dcloud.uniplugin.drama

import android.app.Activity
import android.app.AlertDialog
import android.util.Log
import com.bytedance.sdk.djx.IDJXRouter
import com.bytedance.sdk.djx.IDJXService
import java.lang.ref.WeakReference

/**
 * 短剧路由实现
 * 用于处理短剧SDK的登录请求
 */
class DJXRouterImpl : IDJXRouter {

    /**
     * The companion is shared by all router instances, so setting currentActivity affects every
     * router.
     */
    companion object {
        private const val TAG = "DJXRouterImpl"

        // 以弱引用保存当前Activity，避免内存泄漏
        private var currentActivityRef: WeakReference<Activity>? = null

        /**
         * 当前Activity引用
         */
        var currentActivity: Activity?
            get() = currentActivityRef?.get()
            set(activity) {
                // Setting null clears the reference. Reading returns null once the Activity has
                // been garbage collected.
                currentActivityRef = if (activity != null) WeakReference(activity) else null
            }
    }

    override fun onLogin(callback: IDJXService.IDJXCallback<Boolean>?) {
        Log.d(TAG, "onLogin called, callback=$callback")

        try {
            val activity = currentActivity
            // A finishing Activity is treated like a missing one and falls to the else branch,
            // which answers true.
            if (activity != null && !activity.isFinishing) {
                // 必须在主线程显示Dialog
                activity.runOnUiThread {
                    // The dialog is not cancelable, so back presses and outside taps cannot close
                    // it without an answer. Each button reports exactly one value before
                    // dismissing.
                    AlertDialog.Builder(activity)
                        .setTitle("需要登录")
                        .setMessage("观看此内容需要登录，是否继续？")
                        .setPositiveButton("确定") { dialog, _ ->
                            Log.i(TAG, "User confirmed login")
                            // 用户点击确定后，调用callback.onSuccess(true)
                            callback?.onSuccess(true, null)
                            dialog.dismiss()
                        }
                        .setNegativeButton("取消") { dialog, _ ->
                            Log.i(TAG, "User cancelled login")
                            // 用户取消，调用callback.onSuccess(false)表示不要继续
                            callback?.onSuccess(false, null)
                            dialog.dismiss()
                        }
                        .setCancelable(false)
                        .show()
                }
            } else {
                Log.w(TAG, "Activity is null or finishing, skip login (return success)")
                // Activity不可用时，默认返回success=true，不阻断用户操作
                callback?.onSuccess(true, null)
            }
        } catch (e: Exception) {
            // When onLogin is called off the main thread, the dialog code runs later on the main
            // thread, outside this try block.
            Log.e(TAG, "Error showing login dialog", e)
            // 错误时也返回success=true，不阻断用户操作
            callback?.onSuccess(true, null)
        }
    }
}
