/*
 * Loads a bytedance TTAdSdk express banner into a FrameLayout and keeps at most one live ad per
 * container. load picks the ad id, then either requests the ad at once or, if the SDK is not
 * ready, polls on the main looper until it is or the retry budget runs out. The request asks for a
 * banner as wide as the screen with adaptive height. On a result, the first ad is recorded against
 * its container, replacing and destroying any earlier one. Its listeners are bound, it is
 * rendered, and its view is swapped into the container on the UI thread. destroy clears the
 * container and releases the recorded ad.
 */
package io.dcloud.uniplugin.drama

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import java.util.WeakHashMap

/**
 * 穿山甲Banner广告加载工具
 */
object CsjAdBannerUtil {

    private const val TAG = "CsjAdBannerUtil"
    /**
     * Together with RETRY_DELAY this gives 10 checks 500 ms apart, so waiting gives up roughly 5
     * seconds after load.
     */
    private const val MAX_RETRY_COUNT = 10
    private const val RETRY_DELAY = 500L

    // 每个容器当前的广告，再次加载或销毁时释放
    private val containerAds = WeakHashMap<FrameLayout, TTNativeExpressAd>()

    /**
     * 加载Banner广告
     * @param container 广告容器
     * @param adId 广告位ID（可选，不传则使用配置中的默认ID）
     */
    fun load(container: FrameLayout, adId: String? = null) {
        val context = container.context
        // Only null falls back to the configured id; any non-null string, including an empty one,
        // is sent as is.
        val actualAdId = adId ?: DramaConfig.getDramaDrawBannerAdId(context)

        Log.d(TAG, "========== 开始加载Banner广告 ==========")
        Log.d(TAG, "广告位ID: $actualAdId")

        // 检查SDK是否已就绪
        if (!TTAdSdk.isSdkReady()) {
            Log.w(TAG, "⚠️ SDK尚未就绪，等待SDK初始化...")
            waitForSdkReady(container, actualAdId, 0)
            return
        }

        loadBannerAd(container, actualAdId)
    }

    /**
     * 等待SDK就绪后再加载广告
     */
    private fun waitForSdkReady(container: FrameLayout, adId: String, retryCount: Int) {
        // retryCount starts at 0 and grows by one per reschedule; once it reaches 10, the method
        // only logs, leaving the container untouched with no callback.
        if (retryCount >= MAX_RETRY_COUNT) {
            Log.e(TAG, "❌ SDK初始化超时，已达到最大重试次数")
            return
        }

        // Each attempt posts a new delayed runnable that holds the container strongly until it
        // runs.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                if (TTAdSdk.isSdkReady()) {
                    Log.d(TAG, "✅ SDK已就绪，开始加载广告")
                    loadBannerAd(container, adId)
                } else {
                    Log.w(TAG, "⚠️ SDK尚未就绪，继续等待... (${retryCount + 1}/$MAX_RETRY_COUNT)")
                    // Rescheduling instead of looping keeps the main thread free between checks.
                    waitForSdkReady(container, adId, retryCount + 1)
                }
            },
            RETRY_DELAY
        )
    }

    /**
     * 实际加载Banner广告
     */
    private fun loadBannerAd(container: FrameLayout, adId: String) {
        val context = container.context
        val adNative = TTAdSdk.getAdManager().createAdNative(context)

        // 获取屏幕宽度（像素转dp）
        val displayMetrics = context.resources.displayMetrics
        // For example, 1080 px at density 3.0 gives 360 dp; toInt truncates any fraction.
        val screenWidthDp = (displayMetrics.widthPixels / displayMetrics.density).toInt()
        val bannerHeight = 0 // 0表示自适应高度

        Log.d(TAG, "广告尺寸: ${screenWidthDp}dp × ${bannerHeight}dp (自适应)")

        val adSlot = AdSlot.Builder()
            .setCodeId(adId)
            .setSupportDeepLink(true)
            .setExpressViewAcceptedSize(screenWidthDp.toFloat(), bannerHeight.toFloat())
            .build()

        adNative.loadBannerExpressAd(adSlot, object : TTAdNative.NativeExpressAdListener {
            override fun onError(code: Int, message: String?) {
                Log.e(TAG, "❌ Banner广告加载失败: code=$code, msg=$message")
            }

            override fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd>?) {
                if (ads.isNullOrEmpty()) {
                    Log.e(TAG, "❌ Banner广告列表为空")
                    return
                }

                val ad = ads[0]
                // put returns the ad previously stored for this container, so the ad being
                // replaced is destroyed before the new one takes its place.
                containerAds.put(container, ad)?.destroy()
                bindAdListener(ad, container)
                // Render results arrive through onRenderSuccess and onRenderFail, which only log,
                // so the view is attached whether or not rendering succeeds.
                ad.render()

                val adView = ad.expressAdView
                if (adView != null) {
                    // Posting runs the view swap on the container's UI thread even if the SDK
                    // calls back elsewhere; removeAllViews drops the previous banner view first.
                    container.post {
                        container.removeAllViews()
                        container.addView(adView)
                        container.visibility = View.VISIBLE
                    }
                    Log.d(TAG, "✅ Banner广告加载成功")
                } else {
                    Log.e(TAG, "❌ Banner广告View为null")
                }
            }
        })
    }

    /**
     * 绑定广告事件监听器
     */
    private fun bindAdListener(ad: TTNativeExpressAd, container: FrameLayout) {
        ad.setExpressInteractionListener(object : TTNativeExpressAd.ExpressAdInteractionListener {
            override fun onAdClicked(view: View?, type: Int) {
                Log.d(TAG, "✅ Banner广告被点击")
            }

            override fun onAdShow(view: View?, type: Int) {
                Log.d(TAG, "✅ Banner广告展示")
            }

            override fun onRenderFail(view: View?, msg: String?, code: Int) {
                Log.e(TAG, "❌ Banner广告渲染失败: $msg")
            }

            override fun onRenderSuccess(view: View?, width: Float, height: Float) {
                Log.d(TAG, "✅ Banner广告渲染成功: ${width}dp × ${height}dp")
            }
        })

        // 设置不喜欢回调
        val context = container.context
        // The dislike dialog needs an Activity, so with any other context type no dislike handling
        // is installed.
        if (context is Activity) {
            ad.setDislikeCallback(context, object : TTAdDislike.DislikeInteractionCallback {
                override fun onShow() {
                    Log.d(TAG, "不喜欢弹窗展示")
                }

                override fun onSelected(position: Int, value: String?, enforce: Boolean) {
                    Log.d(TAG, "用户不喜欢此广告: $value")
                    // The ad is hidden but not destroyed; it stays in containerAds until the next
                    // load or destroy.
                    container.post {
                        container.removeAllViews()
                        // A banner loaded into it later makes the container visible again.
                        container.visibility = View.GONE
                    }
                }

                override fun onCancel() {
                    Log.d(TAG, "取消不喜欢")
                }
            })
        }
    }

    /**
     * 销毁Banner广告
     */
    fun destroy(container: FrameLayout) {
        // This clears the views and releases the container's ad. A pending SDK retry or a load in
        // flight can still add a view afterwards.
        container.removeAllViews()
        // remove returns null when no ad was recorded, in which case nothing is destroyed.
        containerAds.remove(container)?.destroy()
        Log.d(TAG, "Banner广告已销毁")
    }
}
