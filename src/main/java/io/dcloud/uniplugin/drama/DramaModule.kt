/*
 * Exposes a uni-app native module whose JavaScript-callable methods open short-drama, small-video
 * and short-story screens and read or change short-drama data through DJXSdk. Each method reads a
 * fastjson options object, applies defaults and range checks, makes sure the matching content SDK
 * is started, and then either launches an Activity with Intent extras or sends an asynchronous
 * service request whose reply is mapped to JSON. The drama and story SDKs are started through
 * guarded helpers. Their starting flags and locks live in the companion object, so every module
 * instance shares them. Every reply sent to JavaScript carries a code field (0 for success, -1 for
 * local failures, otherwise the SDK's own error code) and a message.
 */
package io.dcloud.uniplugin.drama

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import io.dcloud.uniplugin.drama.utils.TokenUtils

/**
 * 穿山甲短剧插件 for uni-app
 *
 * 使用方法：
 * 1. SDK 初始化由 DramaAppHook 完成
 * 2. SDK 启动通过 DJXHolder.start 启动（在需要使用时）
 * 3. 直接调用对应的 API 方法
 *
 * 功能模块：
 * 1. SDK 管理 - 获取版本信息
 * 2. 短剧播放器 - 打开播放页、聚合页、滑滑流
 * 3. 短剧数据管理 - 获取列表、搜索、收藏、观看历史
 * 4. 小视频、短故事入口
 */
class DramaModule : UniModule() {

    /**
     * 获取 SDK 版本号
     *
     * @param callback 回调
     */
    @UniJSMethod(uiThread = false)
    fun getSDKVersion(callback: UniJSCallback?) {
        Log.i(TAG, "========== 获取SDK版本 ==========")

        try {
            // Only reads the current state and never starts the SDK, so isStarted is false until
            // some other call has completed DJXHolder.start.
            val version = DJXHolder.getVersion()
            val isStarted = DJXHolder.isStartSuccess()

            val result = JSONObject().apply {
                put("code", 0)
                put("version", version)
                put("isStarted", isStarted)
                put("message", "获取成功")
            }

            // Built by hand rather than through invokeCallback because the reply also carries the
            // version and isStarted fields.
            callback?.invoke(result)
            Log.i(TAG, "✅ SDK版本: $version, 已启动: $isStarted")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 获取SDK版本异常", e)
            invokeCallback(callback, -1, "获取失败: ${e.message}")
        }
    }

    // ==================== 短剧播放器 ====================

    /**
     * 打开短剧播放页（单集播放）
     *
     * @param options 参数
     *   - dramaId: Long - 短剧ID（必填）
     *   - index: Int - 播放第几集（可选，默认第1集）
     *   - freeSet: Int - 免费集数（可选，默认使用配置中的值）
     *   - unlockSet: Int - 解锁集数（可选，默认使用配置中的值）
     *   - enableRedPacket: Boolean - 是否启用红包进度条（可选，默认true）
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    fun openDramaPlayer(options: JSONObject?, callback: UniJSCallback?) {
        try {
            Log.d(TAG, "========== 打开短剧播放页 ==========")
            Log.d(TAG, "参数: $options")

            // The module may be hosted by a non-Activity context. In that case the call fails with
            // -1 before any SDK work, because startActivity below needs an Activity to launch
            // from.
            val activity = mUniSDKInstance.context as? Activity
            if (activity == null) {
                invokeCallback(callback, -1, "Context不是Activity")
                return
            }

            // 解析参数
            val dramaId = options?.getLongValue("dramaId") ?: 0L
            // fastjson's getIntValue returns 0 for a missing key, so takeIf sends a missing, zero
            // or negative index to episode 1. For example, index -3 becomes 1 and index 4 stays 4.
            val index = options?.getIntValue("index")?.takeIf { it > 0 } ?: 1
            // Both config defaults are read on every call, even when the options override them and
            // even when dramaId later turns out to be invalid.
            val defaultFreeSet = DramaConfig.getDramaFreeSet(activity)
            val defaultUnlockSet = DramaConfig.getDramaUnlockSet(activity)
            // A freeSet of 0 or a missing freeSet falls back to the configured value, and so does
            // unlockSet below. Callers therefore cannot request zero free or zero unlocked
            // episodes through these options.
            val freeSet = options?.getIntValue("freeSet")?.takeIf { it > 0 } ?: defaultFreeSet
            val unlockSet = options?.getIntValue("unlockSet")?.takeIf { it > 0 } ?: defaultUnlockSet
            // getBoolean yields null only for a missing key, so the red-packet bar defaults to on,
            // while an explicit false is kept.
            val enableRedPacket = options?.getBoolean("enableRedPacket") ?: true

            // Validation happens before the SDK start, so a missing or non-positive id never
            // triggers a start attempt.
            if (dramaId <= 0) {
                invokeCallback(callback, -1, "dramaId不能为空")
                return
            }

            // If the SDK is already started, the lambda runs synchronously inside this try block.
            // If it runs later, after this method has returned, an exception thrown inside it is
            // not caught by the catch below.
            ensureDramaSDKStarted { success ->
                if (!success) {
                    invokeCallback(callback, -1, "短剧SDK启动失败，请稍后重试")
                    return@ensureDramaSDKStarted
                }

                // 获取广告位ID
                val rewardAdId = DramaConfig.getDramaRewardAdId(activity)
                Log.d(TAG, "使用配置的广告位ID: $rewardAdId")

                // 创建Activity Intent 启动播放页
                val intent = Intent(activity, DramaPlayerActivity::class.java).apply {
                    putExtra("dramaId", dramaId)
                    putExtra("index", index)
                    putExtra("freeSet", freeSet)
                    putExtra("unlockSet", unlockSet)
                    putExtra("rewardAdId", rewardAdId)
                    putExtra("enableRedPacket", enableRedPacket)
                }

                activity.startActivity(intent)

                Log.d(TAG, "✅ 短剧播放页已启动")
                // Success means the Activity launch was requested, not that playback began. Exit
                // is reported separately through setDramaPlayerCloseListener.
                invokeCallback(callback, 0, "短剧播放页已打开")
            }

        } catch (e: Exception) {
            Log.e(TAG, "❌ 打开短剧播放页异常", e)
            invokeCallback(callback, -1, "打开短剧播放页异常: ${e.message}")
        }
    }

    /**
     * 打开短剧聚合页
     *
     * @param options 参数
     *   - type: String - 聚合页标题（可选）
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    fun openDramaHome(options: JSONObject?, callback: UniJSCallback?) {
        try {
            Log.d(TAG, "========== 打开短剧聚合页 ==========")
            Log.d(TAG, "参数: $options")

            val activity = mUniSDKInstance.context as? Activity
            if (activity == null) {
                invokeCallback(callback, -1, "Context不是Activity")
                return
            }

            // 确保SDK已启动
            ensureDramaSDKStarted { success ->
                if (!success) {
                    invokeCallback(callback, -1, "短剧SDK启动失败，请稍后重试")
                    return@ensureDramaSDKStarted
                }

                // 创建Activity Intent
                val intent = Intent(activity, DramaHomeActivity::class.java).apply {
                    // 可选：设置标题
                    options?.getString("type")?.let { type ->
                        if (type.isNotEmpty()) {
                            putExtra("type", type)
                        }
                    }
                }

                // 启动Activity
                activity.startActivity(intent)

                Log.d(TAG, "✅ 短剧聚合页已启动")
                invokeCallback(callback, 0, "短剧聚合页已打开")
            }

        } catch (e: Exception) {
            Log.e(TAG, "❌ 打开短剧聚合页异常", e)
            invokeCallback(callback, -1, "打开短剧聚合页异常: ${e.message}")
        }
    }

    /**
     * 打开短剧滑滑流
     *
     * @param options 参数
     *   - token: String - 登录token（可选，保存到原生存储）
     *   - dramaId: Long - 短剧ID（可选，用于定位具体短剧）
     *   - drawChannelType、hideLikeButton、hideFavorButton、hideDramaInfo、hideDramaEnter、hideClose、adOffset、dramaFree - 样式控制（可选）
     *   - enableRedPacket、enableBanner: Boolean - 模块开关（可选，默认true）
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    fun openDramaDraw(options: JSONObject?, callback: UniJSCallback?) {
        try {
            Log.d(TAG, "========== 打开短剧滑滑流 ==========")
            Log.d(TAG, "参数: $options")

            val activity = mUniSDKInstance.context as? Activity
            if (activity == null) {
                invokeCallback(callback, -1, "Context不是Activity")
                return
            }

            // 优先接收前端传递的token并保存到原生存储
            options?.getString("token")?.let { token ->
                if (token.isNotEmpty()) {
                    Log.d(TAG, "收到前端传递的token，保存到原生存储")
                    TokenUtils.saveToken(activity, token)
                }
            }

            ensureDramaSDKStarted { success ->
                if (!success) {
                    invokeCallback(callback, -1, "短剧SDK启动失败，请稍后重试")
                    return@ensureDramaSDKStarted
                }

                // 创建Activity Intent（使用DramaContainerActivity，支持频道切换）
                val intent = Intent(activity, DramaContainerActivity::class.java).apply {
                    // 如果提供了 dramaId，则定位到指定短剧
                    options?.getLongValue("dramaId")?.let { dramaId ->
                        if (dramaId > 0) {
                            putExtra("dramaId", dramaId)
                        }
                    }

                    // 滑滑流样式控制参数
                    putExtra("drawChannelType", options?.getInteger("drawChannelType") ?: 1)
                    // getBooleanValue reads a missing key as false, so each hide flag defaults to
                    // showing the element.
                    putExtra("hideLikeButton", options?.getBooleanValue("hideLikeButton") ?: false)
                    putExtra("hideFavorButton", options?.getBooleanValue("hideFavorButton") ?: false)
                    putExtra("hideDramaInfo", options?.getBooleanValue("hideDramaInfo") ?: false)
                    putExtra("hideDramaEnter", options?.getBooleanValue("hideDramaEnter") ?: false)
                    putExtra("hideClose", options?.getBooleanValue("hideClose") ?: false)
                    // A missing adOffset reads as 0. Negative values are passed to the Activity
                    // unchanged.
                    putExtra("adOffset", options?.getIntValue("adOffset") ?: 0)
                    putExtra("dramaFree", options?.getInteger("dramaFree") ?: 1)

                    // 模块开关
                    putExtra("enableRedPacket", options?.getBoolean("enableRedPacket") ?: true)
                    putExtra("enableBanner", options?.getBoolean("enableBanner") ?: true)
                }

                // 启动Activity
                activity.startActivity(intent)

                Log.d(TAG, "✅ 短剧容器已启动（支持频道切换）")
                invokeCallback(callback, 0, "短剧滑滑流已打开")
            }

        } catch (e: Exception) {
            Log.e(TAG, "❌ 打开短剧滑滑流异常", e)
            invokeCallback(callback, -1, "打开短剧滑滑流异常: ${e.message}")
        }
    }

    // ==================== 短剧数据管理 ====================

    /**
     * 获取短剧列表（按分页号加载）
     *
     * @param options 参数
     *   - page: Int - 页码（可选，默认1）
     *   - count: Int - 获取个数（可选，1~20，默认20）
     *   - order: Boolean - 排序方式（可选，默认false）
     * @param callback 回调
     */
    @UniJSMethod(uiThread = false)
    fun getDramaList(options: JSONObject?, callback: UniJSCallback?) {
        try {
            Log.d(TAG, "========== 获取短剧列表 ==========")
            Log.d(TAG, "参数: $options")

            // 确保SDK已启动
            if (!DJXHolder.isStartSuccess()) {
                // This pattern repeats in every data method. It starts the SDK and, on success,
                // re-enters the same method with the same arguments, so the started check and
                // parsing run again. If another start is already in progress, the helper reports
                // false at once and the caller gets the not-ready error instead of waiting.
                ensureDramaSDKStarted { success ->
                    if (success) {
                        getDramaList(options, callback)
                    } else {
                        invokeCallback(callback, -1, "短剧SDK未就绪，请稍后重试")
                    }
                }
                // Returning here keeps the request from being sent before the start completes. The
                // re-entered call sends it instead.
                return
            }

            val page = options?.getIntValue("page")?.takeIf { it > 0 } ?: 1
            // Counts outside 1 to 20 fall back to 20 rather than being clamped. For example, 25
            // becomes 20, 0 becomes 20 and 7 stays 7.
            val count = options?.getIntValue("count")?.takeIf { it > 0 && it <= 20 } ?: 20
            val order = options?.getBooleanValue("order") ?: false

            // The request is asynchronous. The JavaScript callback is answered from onSuccess or
            // onError, not from this method's return.
            DJXSdk.service().requestAllDrama(
                page,
                count,
                order,
                object : IDJXService.IDJXCallback<List<DJXDrama>> {
                    override fun onSuccess(dataList: List<DJXDrama>?, others: DJXOthers?) {
                        val result = JSONObject().apply {
                            put("code", 0)
                            put("message", "获取成功")
                            put("list", convertDramaList(dataList))
                            // When the SDK gives no DJXOthers, the reply still carries hasMore
                            // false and total 0, so the JavaScript side can page without null
                            // checks.
                            put("hasMore", others?.hasMore ?: false)
                            put("total", others?.total ?: 0)
                        }
                        callback?.invoke(result)
                        Log.d(TAG, "✅ 获取短剧列表成功，共${dataList?.size ?: 0}条")
                    }

                    override fun onError(error: DJXError) {
                        Log.e(TAG, "❌ 获取短剧列表失败: ${error.msg}")
                        // The SDK's error code is forwarded unchanged, so JavaScript can receive
                        // SDK codes alongside the local -1.
                        invokeCallback(callback, error.code, error.msg ?: "获取失败")
                    }
                })

        } catch (e: Exception) {
            Log.e(TAG, "❌ 获取短剧列表异常", e)
            invokeCallback(callback, -1, "获取异常: ${e.message}")
        }
    }

    /**
     * 根据推荐获取短剧列表
     *
     * @param options 参数
     *   - page: Int - 页码（可选，默认1）
     *   - count: Int - 获取个数（可选，1~20，默认20）
     * @param callback 回调
     */
    @UniJSMethod(uiThread = false)
    fun getDramaListByRecommend(options: JSONObject?, callback: UniJSCallback?) {
        try {
            Log.d(TAG, "========== 获取推荐短剧列表 ==========")
            Log.d(TAG, "参数: $options")

            if (!DJXHolder.isStartSuccess()) {
                ensureDramaSDKStarted { success ->
                    if (success) {
                        getDramaListByRecommend(options, callback)
                    } else {
                        invokeCallback(callback, -1, "短剧SDK未就绪，请稍后重试")
                    }
                }
                return
            }

            val page = options?.getIntValue("page")?.takeIf { it > 0 } ?: 1
            // The same page and count rules as getDramaList apply: a count of 30 becomes 20 and a
            // page of 0 becomes 1.
            val count = options?.getIntValue("count")?.takeIf { it > 0 && it <= 20 } ?: 20

            DJXSdk.service().requestAllDramaByRecommend(
                page,
                count,
                object : IDJXService.IDJXCallback<List<DJXDrama>> {
                    override fun onSuccess(dataList: List<DJXDrama>?, others: DJXOthers?) {
                        val result = JSONObject().apply {
                            put("code", 0)
                            put("message", "获取成功")
                            put("list", convertDramaList(dataList))
                            put("hasMore", others?.hasMore ?: false)
                            put("total", others?.total ?: 0)
                        }
                        callback?.invoke(result)
                        Log.d(TAG, "✅ 获取推荐短剧成功，共${dataList?.size ?: 0}条")
                    }

                    override fun onError(error: DJXError) {
                        Log.e(TAG, "❌ 获取推荐短剧失败: ${error.msg}")
                        invokeCallback(callback, error.code, error.msg ?: "获取失败")
                    }
                })

        } catch (e: Exception) {
            Log.e(TAG, "❌ 获取推荐短剧异常", e)
            invokeCallback(callback, -1, "获取异常: ${e.message}")
        }
    }

    /**
     * 根据ID获取相应短剧（可批量）
     *
     * @param options 参数
     *   - dramaIds: Array<Long> - 短剧ID列表（必填）
     * @param callback 回调
     */
    @UniJSMethod(uiThread = false)
    fun getDramaById(options: JSONObject?, callback: UniJSCallback?) {
        try {
            Log.d(TAG, "========== 根据ID获取短剧 ==========")
            Log.d(TAG, "参数: $options")

            // getJSONArray returns null for a missing key. isNullOrEmpty then smart-casts the
            // array to non-null for the loop below.
            val dramaIdsArray = options?.getJSONArray("dramaIds")
            if (dramaIdsArray.isNullOrEmpty()) {
                invokeCallback(callback, -1, "dramaIds不能为空")
                return
            }

            val dramaIds = mutableListOf<Long>()
            for (i in 0 until dramaIdsArray.size) {
                // fastjson's getLongValue turns a null element into 0, and such an id is sent as
                // it is with the others.
                dramaIds.add(dramaIdsArray.getLongValue(i))
            }

            if (dramaIds.isEmpty()) {
                invokeCallback(callback, -1, "dramaIds不能为空")
                return
            }

            // Input is validated before the start check, so an empty id list is rejected without
            // starting the SDK. The same order holds in the category, search and favor methods.
            if (!DJXHolder.isStartSuccess()) {
                ensureDramaSDKStarted { success ->
                    if (success) {
                        getDramaById(options, callback)
                    } else {
                        invokeCallback(callback, -1, "短剧SDK未就绪，请稍后重试")
                    }
                }
                return
            }

            DJXSdk.service().requestDrama(
                dramaIds,
                object : IDJXService.IDJXCallback<List<DJXDrama>> {
                    override fun onSuccess(dataList: List<DJXDrama>?, others: DJXOthers?) {
                        val result = JSONObject().apply {
                            put("code", 0)
                            put("message", "获取成功")
                            // A by-id lookup replies with only the list; unlike the paged queries,
                            // it has no hasMore or total.
                            put("list", convertDramaList(dataList))
                        }
                        callback?.invoke(result)
                        Log.d(TAG, "✅ 根据ID获取短剧成功，共${dataList?.size ?: 0}条")
                    }

                    override fun onError(error: DJXError) {
                        Log.e(TAG, "❌ 根据ID获取短剧失败: ${error.msg}")
                        invokeCallback(callback, error.code, error.msg ?: "获取失败")
                    }
                })

        } catch (e: Exception) {
            Log.e(TAG, "❌ 根据ID获取短剧异常", e)
            invokeCallback(callback, -1, "获取异常: ${e.message}")
        }
    }

    /**
     * 按分类获取相应短剧
     *
     * @param options 参数
     *   - category: String - 分类名（必填，可通过getDramaCategoryList获取）
     *   - page: Int - 页码（可选，默认1）
     *   - count: Int - 获取个数（可选，默认20）
     *   - order: Int - 排序类型（可选，0或1，默认1）
     * @param callback 回调
     */
    @UniJSMethod(uiThread = false)
    fun getDramaByCategory(options: JSONObject?, callback: UniJSCallback?) {
        try {
            Log.d(TAG, "========== 按分类获取短剧 ==========")
            Log.d(TAG, "参数: $options")

            val category = options?.getString("category")
            if (category.isNullOrEmpty()) {
                invokeCallback(callback, -1, "category不能为空")
                return
            }

            val page = options?.getIntValue("page")?.takeIf { it > 0 } ?: 1
            // Unlike getDramaList, count has no upper bound here, so 50 is sent as 50.
            val count = options?.getIntValue("count")?.takeIf { it > 0 } ?: 20
            // Only 0 and 1 survive the check; for example, 2 or -1 becomes 1. A missing key reads
            // as 0 through getIntValue and is kept as 0.
            val order = options?.getIntValue("order")?.takeIf { it == 0 || it == 1 } ?: 1

            if (!DJXHolder.isStartSuccess()) {
                ensureDramaSDKStarted { success ->
                    if (success) {
                        getDramaByCategory(options, callback)
                    } else {
                        invokeCallback(callback, -1, "短剧SDK未就绪，请稍后重试")
                    }
                }
                return
            }

            DJXSdk.service().requestDramaByCategory(
                category,
                page,
                count,
                order,
                object : IDJXService.IDJXCallback<List<DJXDrama>> {
                    override fun onSuccess(dataList: List<DJXDrama>?, others: DJXOthers?) {
                        val result = JSONObject().apply {
                            put("code", 0)
                            put("message", "获取成功")
                            put("list", convertDramaList(dataList))
                            put("hasMore", others?.hasMore ?: false)
                            put("total", others?.total ?: 0)
                        }
                        callback?.invoke(result)
                        Log.d(TAG, "✅ 按分类获取短剧成功，共${dataList?.size ?: 0}条")
                    }

                    override fun onError(error: DJXError) {
                        Log.e(TAG, "❌ 按分类获取短剧失败: ${error.msg}")
                        invokeCallback(callback, error.code, error.msg ?: "获取失败")
                    }
                })

        } catch (e: Exception) {
            Log.e(TAG, "❌ 按分类获取短剧异常", e)
            invokeCallback(callback, -1, "获取异常: ${e.message}")
        }
    }

    /**
     * 获取分类列表
     *
     * @param callback 回调
     */
    @UniJSMethod(uiThread = false)
    fun getDramaCategoryList(callback: UniJSCallback?) {
        try {
            Log.d(TAG, "========== 获取短剧分类列表 ==========")

            if (!DJXHolder.isStartSuccess()) {
                ensureDramaSDKStarted { success ->
                    if (success) {
                        getDramaCategoryList(callback)
                    } else {
                        invokeCallback(callback, -1, "短剧SDK未就绪，请稍后重试")
                    }
                }
                return
            }

            DJXSdk.service().requestDramaCategoryList(
                object : IDJXService.IDJXCallback<List<String>> {
                    override fun onSuccess(dataList: List<String>?, others: DJXOthers?) {
                        val result = JSONObject().apply {
                            put("code", 0)
                            put("message", "获取成功")
                            // A null category list is replied as an empty list, so categories is
                            // always an array.
                            put("categories", dataList ?: emptyList<String>())
                        }
                        callback?.invoke(result)
                        Log.d(TAG, "✅ 获取分类列表成功，共${dataList?.size ?: 0}个分类")
                    }

                    override fun onError(error: DJXError) {
                        Log.e(TAG, "❌ 获取分类列表失败: ${error.msg}")
                        invokeCallback(callback, error.code, error.msg ?: "获取失败")
                    }
                })

        } catch (e: Exception) {
            Log.e(TAG, "❌ 获取分类列表异常", e)
            invokeCallback(callback, -1, "获取异常: ${e.message}")
        }
    }

    /**
     * 搜索短剧
     *
     * @param options 参数
     *   - query: String - 搜索关键词（必填）
     *   - isFuzzy: Boolean - 是否采用模糊搜索（可选，默认false）
     *   - page: Int - 页码（可选，默认1）
     *   - count: Int - 获取个数（可选，默认20）
     * @param callback 回调
     */
    @UniJSMethod(uiThread = false)
    fun searchDrama(options: JSONObject?, callback: UniJSCallback?) {
        try {
            Log.d(TAG, "========== 搜索短剧 ==========")
            Log.d(TAG, "参数: $options")

            val query = options?.getString("query")
            // A null or empty query is rejected here, before any start attempt. A query of only
            // spaces is not empty and is sent.
            if (query.isNullOrEmpty()) {
                invokeCallback(callback, -1, "query不能为空")
                return
            }

            // A missing isFuzzy reads as false through getBooleanValue, so exact search is the
            // default.
            val isFuzzy = options?.getBooleanValue("isFuzzy") ?: false
            val page = options?.getIntValue("page")?.takeIf { it > 0 } ?: 1
            val count = options?.getIntValue("count")?.takeIf { it > 0 } ?: 20

            if (!DJXHolder.isStartSuccess()) {
                ensureDramaSDKStarted { success ->
                    if (success) {
                        searchDrama(options, callback)
                    } else {
                        invokeCallback(callback, -1, "短剧SDK未就绪，请稍后重试")
                    }
                }
                return
            }

            DJXSdk.service().searchDrama(
                query,
                isFuzzy,
                page,
                count,
                object : IDJXService.IDJXCallback<List<DJXDrama>> {
                    override fun onSuccess(dataList: List<DJXDrama>?, others: DJXOthers?) {
                        val result = JSONObject().apply {
                            put("code", 0)
                            put("message", "搜索成功")
                            put("list", convertDramaList(dataList))
                            put("hasMore", others?.hasMore ?: false)
                            put("total", others?.total ?: 0)
                        }
                        callback?.invoke(result)
                        Log.d(TAG, "✅ 搜索短剧成功，共${dataList?.size ?: 0}条")
                    }

                    override fun onError(error: DJXError) {
                        Log.e(TAG, "❌ 搜索短剧失败: ${error.msg}")
                        invokeCallback(callback, error.code, error.msg ?: "搜索失败")
                    }
                })

        } catch (e: Exception) {
            Log.e(TAG, "❌ 搜索短剧异常", e)
            invokeCallback(callback, -1, "搜索异常: ${e.message}")
        }
    }

    /**
     * 获取历史观看
     *
     * @param options 参数
     *   - page: Int - 页码（可选，默认-1）
     *   - count: Int - 获取个数（可选，默认-1）
     * @param callback 回调
     */
    @UniJSMethod(uiThread = false)
    fun getDramaHistory(options: JSONObject?, callback: UniJSCallback?) {
        try {
            Log.d(TAG, "========== 获取观看历史 ==========")
            Log.d(TAG, "参数: $options")

            // getInteger yields null only for a missing key, so -1 is sent when page or count is
            // absent. Explicit values, including 0 or negatives, are passed on without any range
            // check.
            val page = options?.getInteger("page") ?: -1
            val count = options?.getInteger("count") ?: -1

            if (!DJXHolder.isStartSuccess()) {
                ensureDramaSDKStarted { success ->
                    if (success) {
                        getDramaHistory(options, callback)
                    } else {
                        invokeCallback(callback, -1, "短剧SDK未就绪，请稍后重试")
                    }
                }
                return
            }

            DJXSdk.service().getDramaHistory(
                page,
                count,
                object : IDJXService.IDJXCallback<List<DJXDrama>> {
                    override fun onSuccess(dataList: List<DJXDrama>?, others: DJXOthers?) {
                        val result = JSONObject().apply {
                            put("code", 0)
                            put("message", "获取成功")
                            put("list", convertDramaList(dataList))
                            put("hasMore", others?.hasMore ?: false)
                            put("total", others?.total ?: 0)
                        }
                        callback?.invoke(result)
                        Log.d(TAG, "✅ 获取观看历史成功，共${dataList?.size ?: 0}条")
                    }

                    override fun onError(error: DJXError) {
                        Log.e(TAG, "❌ 获取观看历史失败: ${error.msg}")
                        invokeCallback(callback, error.code, error.msg ?: "获取失败")
                    }
                })

        } catch (e: Exception) {
            Log.e(TAG, "❌ 获取观看历史异常", e)
            invokeCallback(callback, -1, "获取异常: ${e.message}")
        }
    }

    /**
     * 获取收藏列表
     *
     * @param options 参数
     *   - page: Int - 页码（可选，默认1）
     *   - count: Int - 获取个数（可选，默认20）
     * @param callback 回调
     */
    @UniJSMethod(uiThread = false)
    fun getFavorList(options: JSONObject?, callback: UniJSCallback?) {
        try {
            Log.d(TAG, "========== 获取收藏列表 ==========")
            Log.d(TAG, "参数: $options")

            // The same positive-or-default rule applies: page 0 becomes 1 and count -5 becomes 20,
            // with no upper bound on count.
            val page = options?.getIntValue("page")?.takeIf { it > 0 } ?: 1
            val count = options?.getIntValue("count")?.takeIf { it > 0 } ?: 20

            if (!DJXHolder.isStartSuccess()) {
                ensureDramaSDKStarted { success ->
                    if (success) {
                        getFavorList(options, callback)
                    } else {
                        invokeCallback(callback, -1, "短剧SDK未就绪，请稍后重试")
                    }
                }
                return
            }

            DJXSdk.service().getFavorList(
                page,
                count,
                object : IDJXService.IDJXCallback<List<DJXDrama>> {
                    override fun onSuccess(dataList: List<DJXDrama>?, others: DJXOthers?) {
                        val result = JSONObject().apply {
                            put("code", 0)
                            put("message", "获取成功")
                            put("list", convertDramaList(dataList))
                            put("hasMore", others?.hasMore ?: false)
                            put("total", others?.total ?: 0)
                        }
                        callback?.invoke(result)
                        Log.d(TAG, "✅ 获取收藏列表成功，共${dataList?.size ?: 0}条")
                    }

                    override fun onError(error: DJXError) {
                        Log.e(TAG, "❌ 获取收藏列表失败: ${error.msg}")
                        invokeCallback(callback, error.code, error.msg ?: "获取失败")
                    }
                })

        } catch (e: Exception) {
            Log.e(TAG, "❌ 获取收藏列表异常", e)
            invokeCallback(callback, -1, "获取异常: ${e.message}")
        }
    }

    /**
     * 收藏/取消收藏短剧
     *
     * @param options 参数
     *   - dramaId: Long - 短剧ID（必填）
     *   - index: Int - 短剧具体索引（必填）
     *   - isFavor: Boolean - 是否收藏（true-收藏 false-取消收藏）
     * @param callback 回调
     */
    @UniJSMethod(uiThread = false)
    fun favorDrama(options: JSONObject?, callback: UniJSCallback?) {
        try {
            Log.d(TAG, "========== 收藏/取消收藏短剧 ==========")
            Log.d(TAG, "参数: $options")

            val dramaId = options?.getLongValue("dramaId") ?: 0L
            // A missing index reads as 0 and is rejected below, so callers must always give a
            // positive episode index.
            val index = options?.getIntValue("index") ?: 0
            // A missing isFavor reads as false, so omitting it removes the favorite instead of
            // adding one.
            val isFavor = options?.getBooleanValue("isFavor") ?: false

            if (dramaId <= 0) {
                invokeCallback(callback, -1, "dramaId不能为空")
                return
            }

            if (index <= 0) {
                invokeCallback(callback, -1, "index不能为空")
                return
            }

            if (!DJXHolder.isStartSuccess()) {
                ensureDramaSDKStarted { success ->
                    if (success) {
                        favorDrama(options, callback)
                    } else {
                        invokeCallback(callback, -1, "短剧SDK未就绪，请稍后重试")
                    }
                }
                return
            }

            DJXSdk.service().favorDrama(
                dramaId,
                index,
                isFavor,
                object : IDJXService.IDJXCallback<Any> {
                    // The SDK's data object is ignored. The message is chosen from the requested
                    // isFavor captured by this closure.
                    override fun onSuccess(data: Any?, others: DJXOthers?) {
                        val result = JSONObject().apply {
                            put("code", 0)
                            put("message", if (isFavor) "收藏成功" else "取消收藏成功")
                        }
                        callback?.invoke(result)
                        Log.d(TAG, "✅ ${if (isFavor) "收藏" else "取消收藏"}成功")
                    }

                    override fun onError(error: DJXError) {
                        Log.e(TAG, "❌ 收藏操作失败: ${error.msg}")
                        invokeCallback(callback, error.code, error.msg ?: "操作失败")
                    }
                })

        } catch (e: Exception) {
            Log.e(TAG, "❌ 收藏操作异常", e)
            invokeCallback(callback, -1, "操作异常: ${e.message}")
        }
    }

    /**
     * 清空观看历史
     *
     * @param callback 回调
     */
    @UniJSMethod(uiThread = false)
    fun clearDramaHistory(callback: UniJSCallback?) {
        try {
            Log.d(TAG, "========== 清空观看历史 ==========")

            if (!DJXHolder.isStartSuccess()) {
                ensureDramaSDKStarted { success ->
                    if (success) {
                        clearDramaHistory(callback)
                    } else {
                        invokeCallback(callback, -1, "短剧SDK未就绪，请稍后重试")
                    }
                }
                return
            }

            DJXSdk.service().clearDramaHistory(
                object : IDJXService.IDJXCallback<List<DJXDrama>> {
                    // Any list the SDK returns here is dropped. JavaScript receives only the code
                    // and the message.
                    override fun onSuccess(dataList: List<DJXDrama>?, others: DJXOthers?) {
                        val result = JSONObject().apply {
                            put("code", 0)
                            put("message", "清空成功")
                        }
                        callback?.invoke(result)
                        Log.d(TAG, "✅ 清空观看历史成功")
                    }

                    override fun onError(error: DJXError) {
                        Log.e(TAG, "❌ 清空观看历史失败: ${error.msg}")
                        invokeCallback(callback, error.code, error.msg ?: "清空失败")
                    }
                })

        } catch (e: Exception) {
            Log.e(TAG, "❌ 清空观看历史异常", e)
            invokeCallback(callback, -1, "清空异常: ${e.message}")
        }
    }

    // ==================== 回调监听设置 ====================

    /**
     * 设置短剧播放页退出监听器
     *
     * 必须在 openDramaPlayer 之前调用，这样页面退出时才能触发回调
     *
     * @param callback 回调，页面退出时触发
     */
    @UniJSMethod(uiThread = false)
    fun setDramaPlayerCloseListener(callback: UniJSCallback?) {
        try {
            Log.d(TAG, "========== 设置短剧播放页退出监听器 ==========")

            // 设置静态监听器回调
            DramaPlayerActivity.setOnCloseListener {
                Log.d(TAG, "短剧播放页已退出，触发回调")

                callback?.let {
                    val result = JSONObject().apply {
                        put("code", 0)
                        put("message", "短剧播放页已退出")
                    }
                    // A plain invoke in uni-app delivers only once, so without keep-alive a second
                    // exit from the player would not reach the same JavaScript function.
                    it.invokeAndKeepAlive(result)  // 重要：使用invokeAndKeepAlive保持回调可用
                }
            }

            Log.d(TAG, "✅ 短剧播放页退出监听器已设置")
        } catch (e: Exception) {
            // A failure while registering is only logged. The JavaScript callback is never told,
            // because it is kept solely for exit events.
            Log.e(TAG, "❌ 设置短剧播放页退出监听器异常", e)
        }
    }

    /**
     * 设置短剧滑滑流退出监听器
     *
     * 必须在 openDramaDraw 之前调用
     *
     * @param callback 回调，页面退出时触发
     */
    @UniJSMethod(uiThread = false)
    fun setDramaDrawCloseListener(callback: UniJSCallback?) {
        try {
            Log.d(TAG, "========== 设置短剧滑滑流退出监听器 ==========")

            // 设置静态监听器回调
            DramaDrawActivity.setOnCloseListener {
                Log.d(TAG, "短剧滑滑流已退出，触发回调")

                callback?.let {
                    val result = JSONObject().apply {
                        put("code", 0)
                        put("message", "短剧滑滑流已退出")
                    }
                    it.invokeAndKeepAlive(result)  // 使用invokeAndKeepAlive保持回调可用
                }
            }

            Log.d(TAG, "✅ 短剧滑滑流退出监听器已设置")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 设置短剧滑滑流退出监听器异常", e)
        }
    }

    /**
     * 设置小视频退出监听器
     *
     * 必须在 openVideoDraw 之前调用
     *
     * @param callback 回调，页面退出时触发
     */
    @UniJSMethod(uiThread = false)
    fun setVideoCloseListener(callback: UniJSCallback?) {
        try {
            Log.d(TAG, "========== 设置小视频退出监听器 ==========")

            // 设置静态监听器回调
            VideoDrawActivity.setOnCloseListener {
                Log.d(TAG, "小视频已退出，触发回调")

                callback?.let {
                    val result = JSONObject().apply {
                        put("code", 0)
                        put("message", "小视频已退出")
                    }
                    // Keep-alive lets every later exit from the small-video screen reach the same
                    // JavaScript function.
                    it.invokeAndKeepAlive(result)
                }
            }

            Log.d(TAG, "✅ 小视频退出监听器已设置")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 设置小视频退出监听器异常", e)
        }
    }

    /**
     * 打开小视频滑滑流
     *
     * @param options 参数（仅用于日志输出）
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    fun openVideoDraw(options: JSONObject?, callback: UniJSCallback?) {
        try {
            Log.d(TAG, "========== 打开小视频滑滑流 ==========")
            Log.d(TAG, "参数: $options")

            val activity = mUniSDKInstance.context as? Activity
            if (activity == null) {
                invokeCallback(callback, -1, "Context不是Activity")
                return
            }

            // 确保小视频SDK已启动
            ensureVideoSDKStarted { success ->
                if (!success) {
                    invokeCallback(callback, -1, "小视频SDK启动失败，请稍后重试")
                    return@ensureVideoSDKStarted
                }

                // 创建Intent启动小视频Activity
                val intent = Intent(activity, VideoDrawActivity::class.java)

                // 启动Activity
                activity.startActivity(intent)

                Log.d(TAG, "✅ 小视频滑滑流已启动")
                invokeCallback(callback, 0, "小视频滑滑流已打开")
            }

        } catch (e: Exception) {
            Log.e(TAG, "❌ 打开小视频滑滑流异常", e)
            invokeCallback(callback, -1, "打开小视频滑滑流异常: ${e.message}")
        }
    }

    // ==================== 私有辅助方法 ====================

    /**
     * 确保短剧 SDK 启动的统一方法
     *
     * 注意：SDK 在进入APP时已初始化，这里只需要调用 start
     *
     * @param callback 回调（success: Boolean）
     */
    private fun ensureDramaSDKStarted(callback: ((Boolean) -> Unit)?) {
        // 触发SDK初始化检查和预启动
        DramaAppHook.ensureContentSDKPreload()

        // The preload hook on the line above runs on every call, even when the SDK is already
        // started. On this fast path the callback runs synchronously on the caller's thread.
        if (DJXHolder.isStartSuccess()) {
            Log.d(TAG, "✅ 短剧SDK已启动（无需重复启动）")
            callback?.invoke(true)
            return
        }

        // The lock makes the check and the set of isDramaStarting a single step. A second caller
        // that arrives during a start is given false at once rather than queued, so it must retry
        // later.
        synchronized(dramaStartLock) {
            if (isDramaStarting) {
                Log.w(TAG, "短剧SDK正在启动中，请稍后...")
                callback?.invoke(false)
                return
            }

            // The flag is set before the start is issued, so concurrent callers see it even before
            // DJXHolder reports back.
            isDramaStarting = true

            Log.i(TAG, "========================================")
            Log.i(TAG, "⏰ 用户打开短剧，开始启动短剧SDK")
            Log.i(TAG, "注意：SDK已在进入APP时初始化，这里只需启动")
            Log.i(TAG, "========================================")

            // The completion lambda clears the flag whether the start succeeds or fails, so a
            // failed start can be retried. If DJXHolder calls back synchronously, the lambda runs
            // while this thread still holds the monitor, which Java allows because monitors are
            // reentrant.
            DJXHolder.start { success, msg ->
                isDramaStarting = false

                if (success) {
                    Log.i(TAG, "✅ 短剧SDK启动成功")
                } else {
                    Log.e(TAG, "❌ 短剧SDK启动失败: $msg")
                }

                // For the data methods, a true value here makes them re-enter themselves. For the
                // open methods, it leads to the Activity launch.
                callback?.invoke(success)
            }
        }
    }

    /**
     * 确保小视频 SDK 启动
     *
     * 注意：小视频SDK是在广告回调中启动的，这里只需要检查状态
     *
     * @param callback 回调（success: Boolean）
     */
    private fun ensureVideoSDKStarted(callback: ((Boolean) -> Unit)?) {
        // Only DPHolder's status is checked; no start is attempted, so this method and therefore
        // openVideoDraw succeed only once that SDK is already up.
        if (DPHolder.isSDKStarted()) {
            Log.d(TAG, "✅ 小视频SDK已启动（在广告回调中完成）")
            callback?.invoke(true)
        } else {
            Log.e(TAG, "========================================")
            Log.e(TAG, "❌ 小视频SDK未启动")
            Log.e(TAG, "可能原因：广告SDK初始化失败导致内容SDK未初始化")
            Log.e(TAG, "========================================")
            callback?.invoke(false)
        }
    }

    /**
     * 确保短故事 SDK 启动的统一方法
     *
     * 注意：SDK 在进入APP时已初始化，这里只需要调用 start
     */
    private fun ensureStorySDKStarted(callback: ((Boolean) -> Unit)?) {
        // 检查SDK是否已启动
        if (NovHolder.isStartSuccess()) {
            // The fast path runs the callback synchronously, so openStoryHome's lambda then
            // executes inside its try block.
            Log.d(TAG, "✅ 短故事SDK已启动（无需重复启动）")
            callback?.invoke(true)
            return
        }

        // 如果已经在启动中，避免重复启动
        synchronized(storyStartLock) {
            // As with the drama SDK, a caller that arrives while a start is in progress gets false
            // immediately instead of waiting for the result.
            if (isStoryStarting) {
                Log.w(TAG, "短故事SDK正在启动中，请稍后...")
                callback?.invoke(false)
                return
            }

            isStoryStarting = true

            Log.i(TAG, "========================================")
            Log.i(TAG, "⏰ 用户打开短故事，开始启动短故事SDK")
            Log.i(TAG, "注意：SDK已在进入APP时初始化，这里只需启动")
            Log.i(TAG, "========================================")

            // Clearing the flag in the completion lets a later openStoryHome retry after a failed
            // start.
            NovHolder.start { success, msg ->
                isStoryStarting = false

                if (success) {
                    Log.i(TAG, "✅ 短故事SDK启动成功")
                } else {
                    Log.e(TAG, "❌ 短故事SDK启动失败: $msg")
                }

                callback?.invoke(success)
            }
        }
    }

    /**
     * 转换短剧列表为JSON数组
     */
    private fun convertDramaList(dataList: List<DJXDrama>?): JSONArray {
        // A null list becomes an empty array, so list is always an array in replies.
        val array = JSONArray()
        dataList?.forEach { drama ->
            val item = JSONObject().apply {
                // Each DJXDrama property is copied under a key of the same name. These keys are
                // what JavaScript reads, so renaming one changes the contract with the front end.
                put("id", drama.id)
                put("title", drama.title)
                put("groupId", drama.groupId)
                put("coverImage", drama.coverImage)
                put("status", drama.status)
                put("total", drama.total)
                put("index", drama.index)
                put("type", drama.type)
                put("typeId", drama.typeId)
                put("desc", drama.desc)
                put("scriptName", drama.scriptName)
                put("scriptAuthor", drama.scriptAuthor)
                put("createTime", drama.createTime)
                put("freeSet", drama.freeSet)
                put("lockSet", drama.lockSet)
                put("icpNumber", drama.icpNumber)
                put("isFavor", drama.isFavor)
                put("favoriteTime", drama.favoriteTime)
                put("favoriteCount", drama.favoriteCount)
                put("levelLabel", drama.levelLabel)
                put("isPotential", drama.isPotential)
            }
            array.add(item)
        }
        return array
    }

    /**
     * 调用回调
     */
    fun invokeCallback(callback: UniJSCallback?, code: Int, message: String) {
        // This uses the plain one-shot invoke, so a callback answered here cannot be reused. The
        // reply holds only code and message.
        callback?.invoke(JSONObject().apply {
            put("code", code)
            put("message", message)
        })
    }

    // ==================== 短故事功能 ====================

    /**
     * 打开短故事聚合页面
     *
     * @param options 参数（仅用于日志输出）
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    fun openStoryHome(options: JSONObject?, callback: UniJSCallback?) {
        try {
            Log.d(TAG, "========== 打开短故事聚合页 ==========")
            Log.d(TAG, "参数: $options")

            // Options are only logged. The story screen is launched without extras once NovHolder
            // reports a started SDK.
            val activity = mUniSDKInstance.context as? Activity
            if (activity == null) {
                invokeCallback(callback, -1, "Context不是Activity")
                return
            }

            // 确保SDK已启动
            ensureStorySDKStarted { success ->
                if (!success) {
                    invokeCallback(callback, -1, "短故事SDK启动失败，请稍后重试")
                    return@ensureStorySDKStarted
                }

                // 创建Intent
                val intent = Intent(activity, StoryHomeActivity::class.java)

                // 启动Activity
                activity.startActivity(intent)

                Log.d(TAG, "✅ 短故事聚合页已启动")
                invokeCallback(callback, 0, "短故事聚合页已打开")
            }

        } catch (e: Exception) {
            Log.e(TAG, "❌ 打开短故事聚合页异常", e)
            invokeCallback(callback, -1, "打开短故事聚合页异常: ${e.message}")
        }
    }

    // ==================== 暂停/恢复功能 ====================

    /**
     * 暂停短剧播放
     *
     * 调用此方法后，当前正在播放的短剧视频将暂停
     *
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    fun pauseDramaPlayer(callback: UniJSCallback?) {
        try {
            Log.d(TAG, "========== 暂停短剧播放 ==========")

            // The component is taken from the static DramaDrawComponent.currentInstance, not from
            // any Activity launched by this module. When it is null, the call fails with -1.
            val component = DramaDrawComponent.currentInstance
            if (component == null) {
                Log.w(TAG, "⚠️ 未找到活跃的短剧组件实例")
                invokeCallback(callback, -1, "未找到活跃的短剧组件")
                return
            }

            // Success is reported as soon as pause returns, without checking whether anything was
            // actually playing.
            component.pause()
            Log.d(TAG, "✅ 短剧播放已暂停")
            invokeCallback(callback, 0, "短剧播放已暂停")

        } catch (e: Exception) {
            Log.e(TAG, "❌ 暂停短剧播放异常", e)
            invokeCallback(callback, -1, "暂停失败: ${e.message}")
        }
    }

    /**
     * 恢复短剧播放
     *
     * 调用此方法后，之前暂停的短剧视频将继续播放
     *
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    fun resumeDramaPlayer(callback: UniJSCallback?) {
        try {
            Log.d(TAG, "========== 恢复短剧播放 ==========")

            val component = DramaDrawComponent.currentInstance
            if (component == null) {
                Log.w(TAG, "⚠️ 未找到活跃的短剧组件实例")
                invokeCallback(callback, -1, "未找到活跃的短剧组件")
                return
            }

            // Like pause, this acts on whatever component currentInstance holds at the time of the
            // call.
            component.resume()
            Log.d(TAG, "✅ 短剧播放已恢复")
            invokeCallback(callback, 0, "短剧播放已恢复")

        } catch (e: Exception) {
            Log.e(TAG, "❌ 恢复短剧播放异常", e)
            invokeCallback(callback, -1, "恢复失败: ${e.message}")
        }
    }

    /**
     * The companion's fields are static, so the starting flags and locks are shared by every
     * DramaModule instance in the process. Two pages therefore cannot start the same SDK in
     * parallel.
     */
    companion object {
        private const val TAG = "DramaModule"

        // 标志位，防止重复启动SDK
        private var isDramaStarting = false
        /**
         * The lock objects serve only as monitors for synchronized blocks that read and set the
         * matching starting flag.
         */
        private val dramaStartLock = Object()

        private var isVideoStarting = false
        private val videoStartLock = Object()

        // 短故事SDK相关标志位
        private var isStoryStarting = false
        /**
         * The story lock guards isStoryStarting the same way the drama lock guards
         * isDramaStarting.
         */
        private val storyStartLock = Object()
    }
}
