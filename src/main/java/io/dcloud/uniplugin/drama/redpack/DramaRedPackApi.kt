/*
 * Wraps four asynchronous HTTP POST calls to the drama red-packet server: start a task, report
 * viewing progress, record an ad view, and claim the payout. Each call sends the caller's bearer
 * token, goes through one shared OkHttp client, and answers through a Kotlin callback that runs on
 * an OkHttp worker thread, not the caller's thread. A reply counts as success only when the HTTP
 * status is 2xx and the JSON body's code field equals 200. Network errors, other statuses, other
 * codes and parse exceptions each end in one callback with false and default values. The taskId
 * from startTask is the key the other three calls send back.
 */
package io.dcloud.uniplugin.drama.redpack

import android.util.Log
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * 短剧红包API调用封装
 */
object DramaRedPackApi {
    private const val TAG = "DramaRedPackApi"
    // 服务器地址：默认正式地址，运行或测试可用系统属性 drama.redpack.baseUrl 指向替身服务器
    private val BASE_URL: String get() = System.getProperty("drama.redpack.baseUrl", "http://192.168.77.33:40906")

    /**
     * One client is shared by every call, so connections and threads are pooled. The connect, read
     * and write phases each give up after 30 seconds, and a timeout arrives in onFailure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaTypeOrNull()

    /**
     * 验证包名是否有效
     */
    fun isValidPackage(packageName: String): Boolean {
        // Only an exact, case-sensitive match returns true; any other string, including one with
        // extra whitespace, returns false.
        return packageName == "com.albedex"
    }

    /**
     * 开始任务
     */
    fun startTask(token: String, callback: (Boolean, RedPackTask?) -> Unit) {
        // The start request sends an empty body, so the token header is the only input it carries.
        val request = Request.Builder()
            .url("$BASE_URL/api/user/drama-redpack/start")
            .post(RequestBody.create(JSON_MEDIA_TYPE, ""))
            .addHeader("Authorization", "Bearer $token")
            .build()

        Log.d(TAG, "========== 开始任务 ==========")
        Log.d(TAG, "📡 请求URL: $BASE_URL/api/user/drama-redpack/start")
        Log.d(TAG, "📡 请求方法: POST")
        // Only the first 10 characters of the token reach the log; a 40-character token prints its
        // first 10 followed by three dots.
        Log.d(TAG, "📡 请求头: Authorization=Bearer ${token.take(10)}...")
        Log.d(TAG, "📡 请求体: (空)")

        // enqueue returns at once, and the callback runs later on an OkHttp worker thread, so UI
        // work inside the callback needs its own switch to the main thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "❌ 网络请求失败", e)
                Log.e(TAG, "❌ 错误信息: ${e.message}")
                // Connection errors, timeouts and cancellations end here with (false, null).
                callback(false, null)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the error branches and the
                // catch below.
                response.use {
                    // string() consumes the body, so the same text is kept and reused for logging
                    // and parsing.
                    val responseBody = response.body?.string()
                    Log.d(TAG, "📥 响应状态码: ${response.code}")
                    Log.d(TAG, "📥 响应体: $responseBody")

                    // A non-2xx status fails even when its body is valid JSON. For example, a 401
                    // reply whose body says code 200 still takes the else branch.
                    if (response.isSuccessful && responseBody != null) {
                        try {
                            val json = JSON.parseObject(responseBody)
                            // getInteger returns null when code is absent; null == 200 is false,
                            // so a missing code counts as a business error.
                            val code = json.getInteger("code")
                            val message = json.getString("message")

                            Log.d(TAG, "📥 业务状态码: $code")
                            Log.d(TAG, "📥 业务消息: $message")

                            if (code == 200) {
                                val data = json.getJSONObject("data")
                                val task = RedPackTask(
                                    taskId = data.getString("taskId"),
                                    totalAmount = data.getInteger("totalAmount"),
                                    currentProgress = data.getBigDecimal("currentProgress").toDouble(),
                                    currentStage = data.getString("currentStage"),
                                    accumulatedCoins = data.getInteger("accumulatedCoins"),
                                    status = data.getString("status"),
                                    isCompleted = data.getBoolean("isCompleted"),
                                    canClaim = data.getBoolean("canClaim")
                                )
                                Log.d(TAG, "✅ 任务创建成功")
                                Log.d(TAG, "  📋 任务详情: $task")
                                Log.d(TAG, "🔔 准备调用回调函数...")
                                callback(true, task)
                                Log.d(TAG, "🔔 回调函数已调用")
                            } else {
                                Log.e(TAG, "❌ 接口返回错误")
                                Log.e(TAG, "  错误码: $code")
                                Log.e(TAG, "  错误信息: $message")
                                callback(false, null)
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "❌ 解析响应失败", e)
                            Log.e(TAG, "  原始响应: $responseBody")
                            callback(false, null)
                        }
                    } else {
                        Log.e(TAG, "❌ HTTP请求失败")
                        Log.e(TAG, "  状态码: ${response.code}")
                        Log.e(TAG, "  响应体: $responseBody")
                        callback(false, null)
                    }
                }
            }
        })
    }

    /**
     * 上报进度
     * @param currentProgress 当前进度（0-100的实际百分比，不是0-1的小数）
     */
    fun reportProgress(
        token: String,
        taskId: String,
        currentProgress: Double,
        accumulatedCoins: Int,
        callback: (Boolean, ProgressReportResponse?) -> Unit
    ) {
        // fastjson writes taskId as a string and the two numbers as JSON numbers. The body is
        // serialized once for the request and again for the log.
        val jsonBody = JSONObject().apply {
            put("taskId", taskId)
            put("currentProgress", currentProgress)  // 百分比，如 11.1
            put("accumulatedCoins", accumulatedCoins)
        }

        // Content-Type is set both by the body's media type and by this explicit header.
        val request = Request.Builder()
            .url("$BASE_URL/api/user/drama-redpack/report-progress")
            .post(RequestBody.create(JSON_MEDIA_TYPE, jsonBody.toJSONString()))
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Content-Type", "application/json")
            .build()

        Log.d(TAG, "========== 上报进度 ==========")
        Log.d(TAG, "📡 请求URL: $BASE_URL/api/user/drama-redpack/report-progress")
        Log.d(TAG, "📡 请求参数: ${jsonBody.toJSONString()}")
        Log.d(TAG, "📡 进度: ${currentProgress}%, 累积金币: $accumulatedCoins")

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "❌ 上报进度失败", e)
                callback(false, null)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val responseBody = response.body?.string()
                    Log.d(TAG, "响应: $responseBody")

                    // The same gate as in startTask applies here: a 2xx status, then a code of
                    // 200, then a data object.
                    if (response.isSuccessful && responseBody != null) {
                        try {
                            val json = JSON.parseObject(responseBody)
                            val code = json.getInteger("code")
                            if (code == 200) {
                                val data = json.getJSONObject("data")
                                // currentStage is passed through as given and is null when the
                                // server omits it.
                                val currentStage = data.getString("currentStage")
                                // 读取服务器返回的进度，缺失时沿用本地进度
                                val serverProgress = data.getBigDecimal("currentProgress")?.toDouble() ?: currentProgress
                                Log.d(TAG, "✅ 上报成功，当前阶段: $currentStage, 服务器进度: ${serverProgress}%")
                                // The callback carries the server's figure. A local value of 11.1
                                // with a server value of 10.0 yields 10.0; only an absent field
                                // yields 11.1.
                                callback(true, ProgressReportResponse(currentStage, serverProgress))
                            } else {
                                // Business errors log the server message and return (false, null),
                                // the same result as transport errors, so the caller cannot tell
                                // them apart.
                                Log.e(TAG, "❌ 接口返回错误: ${json.getString("message")}")
                                callback(false, null)
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "❌ 解析响应失败", e)
                            callback(false, null)
                        }
                    } else {
                        Log.e(TAG, "❌ 请求失败: ${response.code}")
                        callback(false, null)
                    }
                }
            }
        })
    }

    /**
     * 观看广告增加进度
     * 回调参数：(是否成功, currentProgress, isCompleted)
     */
    fun watchAd(
        token: String,
        taskId: String,
        requestToken: String,
        callback: (Boolean, Double, Boolean) -> Unit
    ) {
        // requestToken is sent unchanged in the body beside taskId.
        val jsonBody = JSONObject().apply {
            put("taskId", taskId)
            put("requestToken", requestToken)
        }

        val request = Request.Builder()
            .url("$BASE_URL/api/user/drama-redpack/watch-ad")
            .post(RequestBody.create(JSON_MEDIA_TYPE, jsonBody.toJSONString()))
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Content-Type", "application/json")
            .build()

        Log.d(TAG, "========== 观看广告增加进度 ==========")
        Log.d(TAG, "taskId: $taskId")

        // As in the other calls, the callback fires exactly once per request from one of the
        // branches below.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "❌ 观看广告接口失败", e)
                // 第一参数为 false，第二参数为当前进度，第三参数为是否完成
                callback(false, 0.0, false)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val responseBody = response.body?.string()
                    Log.d(TAG, "响应: $responseBody")

                    if (response.isSuccessful && responseBody != null) {
                        try {
                            val json = JSON.parseObject(responseBody)
                            val code = json.getInteger("code")
                            if (code == 200) {
                                val data = json.getJSONObject("data")
                                val currentProgress = data.getBigDecimal("currentProgress").toDouble()
                                // progressIncrement is only logged; the callback receives the new
                                // total, not the increment.
                                val progressIncrement = data.getBigDecimal("progressIncrement").toDouble()
                                val isCompleted = data.getBoolean("isCompleted")

                                Log.d(TAG, "✅ 观看广告成功")
                                Log.d(TAG, "  当前进度: $currentProgress%")
                                Log.d(TAG, "  增加进度: $progressIncrement%")
                                Log.d(TAG, "  是否完成: $isCompleted")

                                // isCompleted comes from the server; this code does not derive it
                                // from the progress value.
                                callback(true, currentProgress, isCompleted)
                            } else {
                                Log.e(TAG, "❌ 接口返回错误: ${json.getString("message")}")
                                // Every failure path also reports 0.0 and false, so callers must
                                // test the first flag before trusting the progress number.
                                callback(false, 0.0, false)
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "❌ 解析响应失败", e)
                            callback(false, 0.0, false)
                        }
                    } else {
                        Log.e(TAG, "❌ 请求失败: ${response.code}")
                        callback(false, 0.0, false)
                    }
                }
            }
        })
    }

    /**
     * 领取红包
     * 回调参数：(是否成功, claimedAmount)
     */
    fun claimRedPack(
        token: String,
        taskId: String,
        callback: (Boolean, Int) -> Unit
    ) {
        // taskId is appended to the query string exactly as given, and the request body stays
        // empty.
        val url = "$BASE_URL/api/user/drama-redpack/claim?taskId=$taskId"

        val request = Request.Builder()
            .url(url)
            .post(RequestBody.create(JSON_MEDIA_TYPE, ""))
            .addHeader("Authorization", "Bearer $token")
            .build()

        Log.d(TAG, "========== 领取红包 ==========")
        Log.d(TAG, "taskId: $taskId")

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "❌ 领取红包失败", e)
                callback(false, 0)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val responseBody = response.body?.string()
                    Log.d(TAG, "响应: $responseBody")

                    if (response.isSuccessful && responseBody != null) {
                        try {
                            val json = JSON.parseObject(responseBody)
                            val code = json.getInteger("code")
                            if (code == 200) {
                                val data = json.getJSONObject("data")
                                // A missing claimedAmount gives a null Integer. Passing it to the
                                // Int callback parameter throws, and the catch turns that into
                                // (false, 0).
                                val claimedAmount = data.getInteger("claimedAmount")
                                Log.d(TAG, "✅ 领取成功: $claimedAmount 金币")
                                callback(true, claimedAmount)
                            } else {
                                Log.e(TAG, "❌ 接口返回错误: ${json.getString("message")}")
                                // A failure always reports 0 as the amount, so the first flag, not
                                // the amount, shows whether the claim succeeded.
                                callback(false, 0)
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "❌ 解析响应失败", e)
                            callback(false, 0)
                        }
                    } else {
                        Log.e(TAG, "❌ 请求失败: ${response.code}")
                        // A non-2xx status ends here without any attempt to parse the body.
                        callback(false, 0)
                    }
                }
            }
        })
    }
}
