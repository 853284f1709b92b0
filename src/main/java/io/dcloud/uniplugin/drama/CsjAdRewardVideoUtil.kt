/*
 * Loads one rewarded video ad through TTAdSdk, shows it as soon as it loads, and reports the
 * outcome through a caller-supplied callback. load resolves the slot ID. loadRewardVideoAd then
 * builds the request with a fresh request token. On a successful load, bindAdListener registers
 * the interaction callbacks before the ad is shown. When the ad appears, extractEcpmInfo collects
 * mediation pricing data into a JSONObject, which is later passed to the callback along with the
 * token. The only state kept across calls is currentAd, which holds the most recently loaded ad
 * until destroy clears it.
 */
package io.dcloud.uniplugin.drama

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import org.json.JSONObject
import java.util.UUID

/**
 * 穿山甲激励视频广告工具类
 * 加载成功后立即展示广告
 * 
 * 功能：
 * 1. 广告展示时提取eCPM等媒体扩展数据
 * 2. 监听广告回调（onAdShow, onRewardVerify等）
 */
object CsjAdRewardVideoUtil {

    private const val TAG = "CsjAdRewardVideoUtil"

    // 当前广告实例
    private var currentAd: TTRewardVideoAd? = null

    /**
     * Entry point whose callback receives (success, requestToken, eCPM data). When adId is null,
     * the slot ID comes from a static getRewardVideoAdId(Context) found by reflection and invoked
     * with a null receiver and the activity. Only one load attempt is made, with no retry.
     */
    fun load(
        activity: Activity,
        adId: String? = null,
        callback: (Boolean, String?, JSONObject?) -> Unit
    ) {
        // 未指定广告位ID时，通过反射从AdConfig读取默认值
        val actualAdId = adId ?: Class.forName("com.albedex.AdConfig")
            .getMethod("getRewardVideoAdId", Context::class.java)
            .invoke(null, activity) as String
        
        Log.d(TAG, "========== 开始加载激励视频广告 ==========")
        Log.d(TAG, "广告位ID: $actualAdId")
        Log.d(TAG, "SDK是否就绪: ${TTAdSdk.isSdkReady()}")
        
        Log.d(TAG, "🚀 开始加载广告（不重试）")
        loadRewardVideoAd(activity, actualAdId, callback)
    }

    /**
     * Each call creates its own request token, so every load and its callbacks carry a distinct
     * value.
     */
    private fun loadRewardVideoAd(
        activity: Activity,
        adId: String,
        callback: (Boolean, String?, JSONObject?) -> Unit
    ) {
        // 生成统一的requestToken
        val requestToken = generateRequestToken()
        Log.d(TAG, "生成requestToken: $requestToken")

        // The token goes into the slot's media extra, and the same string is handed to the
        // callback when a reward is confirmed, so a caller can tie the reward to this request.
        // Reward name and amount are fixed here, and the user ID is left blank.
        TTAdSdk.getAdManager().createAdNative(activity).loadRewardVideoAd(
            AdSlot.Builder()
                .setCodeId(adId)
                .setSupportDeepLink(true)
                .setRewardName("金币")
                .setRewardAmount(10)
                .setUserID("")
                .setMediaExtra(requestToken) // 使用统一的ID
                .setOrientation(TTAdConstant.VERTICAL)
                .build(),
            object : TTAdNative.RewardVideoAdListener {
                // A load failure reports (false, null, null); the SDK error code and message are
                // only logged.
                override fun onError(code: Int, message: String?) {
                    Log.e(TAG, "❌ 激励视频广告加载失败: code=$code, msg=$message")
                    callback(false, null, null)
                }

                override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
                    // A null ad object is treated like a load error.
                    if (ad == null) {
                        Log.e(TAG, "❌ 激励视频广告对象为null")
                        callback(false, null, null)
                        return
                    }

                    Log.d(TAG, "✅ 激励视频广告加载成功")
                    // Replaces any earlier ad reference, which only destroy clears. The listener
                    // is bound before showRewardVideoAd is called, so onAdShow, which fills the
                    // eCPM data, is already registered when the ad displays.
                    currentAd = ad
                    
                    // 绑定监听器
                    bindAdListener(ad, requestToken, callback)
                    
                    // 展示广告
                    ad.showRewardVideoAd(activity)
                }

                // Showing already happens in onRewardVideoAdLoad, so the cached callbacks only log
                // and do not show the ad a second time.
                override fun onRewardVideoCached(ad: TTRewardVideoAd?) {
                    Log.d(TAG, "✅ 激励视频广告缓存成功，广告对象: ${ad != null}")
                    // 不在这里展示，展示在 onRewardVideoAdLoad 中进行
                }

                override fun onRewardVideoCached() {
                    // 不处理
                }
            }
        )
    }

    /**
     * 绑定广告监听器
     */
    private fun bindAdListener(
        ad: TTRewardVideoAd,
        requestToken: String?,
        callback: (Boolean, String?, JSONObject?) -> Unit
    ) {
        // Both locals are captured by this ad's listener and belong to this one load. ecpmData
        // stays null if a reward callback comes before onAdShow or if extraction returns nothing.
        var ecpmData: JSONObject? = null
        // Makes the callback fire at most once, whichever of onVideoError, onRewardVerify or
        // onRewardArrived runs first; later calls only log.
        var hasCalledBack = false
        
        // 注册广告监听器
        ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
            // Fills ecpmData for the later reward callback. A null result is only logged, and the
            // reward can still be reported without pricing data.
            override fun onAdShow() {
                Log.d(TAG, "✅ 激励视频广告展示")
                // 在广告展示时提取eCPM等媒体扩展数据
                ecpmData = extractEcpmInfo(ad)
                if (ecpmData != null) {
                    Log.d(TAG, "✅ 已提取eCPM信息")
                } else {
                    Log.w(TAG, "⚠️ 未能提取eCPM信息")
                }
            }

            override fun onAdVideoBarClick() {
                Log.d(TAG, "✅ 激励视频广告被点击")
            }

            // Closing never reports, so if no reward or error callback fires, the caller's
            // callback is not invoked at all.
            override fun onAdClose() {
                Log.d(TAG, "激励视频广告关闭")
                // 注意：不在这里调用callback，等待onRewardVerify验证结果
            }

            override fun onVideoComplete() {
                Log.d(TAG, "✅ 激励视频播放完成")
            }

            // A playback error reports (false, null, null) unless a result was already reported.
            override fun onVideoError() {
                Log.e(TAG, "❌ 激励视频播放错误")
                if (!hasCalledBack) {
                    hasCalledBack = true
                    callback(false, null, null)
                }
            }

            override fun onRewardVerify(
                rewardVerify: Boolean,
                rewardAmount: Int,
                rewardName: String?,
                code: Int,
                msg: String?
            ) {
                Log.d(TAG, "========== onRewardVerify ==========")
                Log.d(TAG, "  验证结果: $rewardVerify")
                Log.d(TAG, "  奖励数量: $rewardAmount")
                Log.d(TAG, "  奖励名称: $rewardName")
                Log.d(TAG, "  code: $code")
                Log.d(TAG, "  msg: $msg")
                
                // For example, a verified reward yields (true, token, ecpmData) and an unverified
                // one yields (true, null, null). A true first argument therefore does not by
                // itself mean a reward was earned; the non-null token is what marks it.
                if (!hasCalledBack) {
                    hasCalledBack = true
                    if (rewardVerify) {
                        Log.d(TAG, "🎉 激励验证成功，requestToken: $requestToken")
                        callback(true, requestToken, ecpmData)
                    } else {
                        Log.e(TAG, "❌ 激励验证失败")
                        callback(true, null, null)
                    }
                } else {
                    Log.d(TAG, "⚠️ onRewardVerify 回调已处理，忽略重复调用")
                }
            }

            // Follows the same single-report rule as onRewardVerify, keyed on isRewardValid;
            // rewardType and extraInfo are only logged. Whichever of the two reward callbacks
            // comes first decides the result.
            override fun onRewardArrived(
                isRewardValid: Boolean,
                rewardType: Int,
                extraInfo: Bundle?
            ) {
                Log.d(TAG, "========== onRewardArrived ==========")
                Log.d(TAG, "  奖励有效: $isRewardValid")
                Log.d(TAG, "  奖励类型: $rewardType")
                Log.d(TAG, "  额外信息: $extraInfo")
                
                if (!hasCalledBack) {
                    hasCalledBack = true
                    if (isRewardValid) {
                        Log.d(TAG, "🎉 奖励到达，requestToken: $requestToken")
                        callback(true, requestToken, ecpmData)
                    } else {
                        Log.e(TAG, "❌ 奖励无效")
                        callback(true, null, null)
                    }
                } else {
                    Log.d(TAG, "⚠️ onRewardArrived 回调已处理，忽略重复调用")
                }
            }

            // Skipping does not report by itself; the outcome still depends on a later reward or
            // error callback.
            override fun onSkippedVideo() {
                Log.d(TAG, "⚠️ 用户点击跳过按钮")
                // 跳过视频时不调用callback
            }
        })
    }

    /**
     * 生成统一的requestToken
     * 格式: timestamp_uuid (无横线)
     */
    private fun generateRequestToken(): String {
        // The token is the millisecond timestamp, an underscore, then the UUID's 32 hex digits
        // with hyphens removed. With a 13-digit timestamp that gives a 46-character string.
        val timestamp = System.currentTimeMillis()
        val uuid = UUID.randomUUID().toString().replace("-", "")
        return "${timestamp}_${uuid}"
    }

    /**
     * Only drops the reference held here; the listener and callback already bound to that ad are
     * left as they are.
     */
    fun destroy() {
        currentAd = null
        Log.d(TAG, "激励视频广告已销毁")
    }
    
    /**
     * 提取eCPM等媒体扩展数据
     */
    private fun extractEcpmInfo(ad: TTRewardVideoAd?): JSONObject? {
        // Every failure path returns null, including any exception from the SDK getters, so the
        // reward callback then simply carries no pricing data.
        try {
            if (ad == null) {
                Log.w(TAG, "广告对象为null，无法获取eCPM信息")
                return null
            }
            
            // Pricing data comes from the mediation manager's showEcpm; a missing manager or
            // EcpmInfo yields null.
            val mediationManager = ad.mediationManager
            if (mediationManager == null) {
                Log.w(TAG, "MediationManager为null，无法获取eCPM信息")
                return null
            }
            
            Log.d(TAG, "MediationManager类型: ${mediationManager.javaClass.name}")
            
            // 尝试获取EcpmInfo
            val ecpmInfo = mediationManager.showEcpm
            if (ecpmInfo == null) {
                Log.w(TAG, "EcpmInfo为null，可能是测试广告或广告源不支持eCPM")
                return null
            }
            
            Log.d(TAG, "EcpmInfo对象: $ecpmInfo")
            
            // 构建返回数据
            val data = JSONObject()
            val ecpm = ecpmInfo.ecpm
            val sdkName = ecpmInfo.sdkName
            val slotId = ecpmInfo.slotId
            val requestId = ecpmInfo.requestId
            
            Log.d(TAG, "原始eCPM值: ecpm=$ecpm, sdkName=$sdkName, slotId=$slotId, requestId=$requestId")
            
            // Nullable string fields are stored as empty strings, so these keys are present in
            // every returned object; reqBiddingType is stored as returned.
            data.put("ecpm", ecpm ?: "")
            data.put("sdkName", sdkName ?: "")
            data.put("customSdkName", ecpmInfo.customSdkName ?: "")
            data.put("slotId", slotId ?: "")
            data.put("levelTag", ecpmInfo.levelTag ?: "")
            data.put("reqBiddingType", ecpmInfo.reqBiddingType)
            data.put("errorMsg", ecpmInfo.errorMsg ?: "")
            data.put("requestId", requestId ?: "")
            data.put("ritType", ecpmInfo.ritType ?: "")
            data.put("segmentId", ecpmInfo.segmentId ?: "")
            data.put("channel", ecpmInfo.channel ?: "")
            data.put("subChannel", ecpmInfo.subChannel ?: "")
            data.put("abTestId", ecpmInfo.abTestId ?: "")
            data.put("scenarioId", ecpmInfo.scenarioId ?: "")
            
            // 提取customData
            val customData = ecpmInfo.customData
            // customData is added as a nested object only when it has entries; when it is null or
            // empty, the key is left out entirely.
            if (customData != null && customData.isNotEmpty()) {
                val customDataObj = JSONObject()
                customData.forEach { (key, value) ->
                    customDataObj.put(key, value)
                }
                data.put("customData", customDataObj)
            }
            
            Log.d(TAG, "✅ 成功提取eCPM信息:")
            Log.d(TAG, "  eCPM: ${ecpm ?: "空"}分")
            Log.d(TAG, "  ADN: ${sdkName ?: "空"}")
            Log.d(TAG, "  代码位ID: ${slotId ?: "空"}")
            
            return data
        } catch (e: Exception) {
            Log.e(TAG, "提取eCPM信息异常", e)
            return null
        }
    }
}
