/*
 * Runs one red-pack task as a process-wide singleton. startTask fetches the task from the server,
 * seeds progress and coins from it, and picks a path by stage. In STAGE_1, a main-looper handler
 * raises local progress each second toward 80% over 30 seconds. A separate 5-second loop reports
 * that progress until the server confirms 80%, after which the stage becomes STAGE_2. watchAd then
 * takes server progress beyond 80% and may mark the task COMPLETED, claimRedPack collects the
 * coins, and reset clears all state; the UI follows along through the three listeners.
 */
package io.dcloud.uniplugin.drama.redpack

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.dcloud.uniplugin.drama.utils.TokenUtils

/**
 * 红包任务管理器
 * 负责任务的启动、进度管理和自动增长
 */
class DramaRedPackManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "DramaRedPackManager"

        // 任务阶段常量（服务器返回的currentStage）
        private const val STAGE_1 = "STAGE_1"      // 第一阶段：播放页面，80%以下
        private const val STAGE_2 = "STAGE_2"      // 第二阶段：观看广告后，80%-100%
        private const val COMPLETED = "COMPLETED"  // 任务完成

        // 进度阈值
        private const val STAGE_ONE_THRESHOLD = 80.0  // 80%阶段阈值
        private const val STAGE_TWO_THRESHOLD = 100.0 // 100%阶段阈值

        // 时间配置
        private const val TOTAL_DURATION_SECONDS = 30  // 总时长：30秒
        private const val AUTO_INCREMENT_INTERVAL = 1000L  // 自动增长间隔：1秒
        private const val REPORT_INTERVAL = 5000L  // 上报间隔：5秒
        /**
         * About 2.667 per second; it is only logged, since each tick recomputes progress from
         * elapsedSeconds instead of adding this value.
         */
        private const val PROGRESS_PER_SECOND = STAGE_ONE_THRESHOLD / TOTAL_DURATION_SECONDS  // 每秒增长进度：80/30 = 2.67%

        /**
         * Volatile plus the synchronized re-check in getInstance means only the first caller
         * constructs the manager.
         */
        @Volatile
        private var instance: DramaRedPackManager? = null

        /**
         * The first caller's context is reduced to its application context and kept for the
         * singleton's lifetime; later callers' context arguments are ignored.
         */
        fun getInstance(context: Context): DramaRedPackManager {
            return instance ?: synchronized(this) {
                instance ?: DramaRedPackManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    // 当前任务信息
    private var currentTask: RedPackTask? = null
    /**
     * Always derived as totalAmount × progress / 100, truncated; for example totalAmount 1000 at
     * 40% gives 400.
     */
    private var accumulatedCoins = 0  // 累积金币（前端临时展示）

    // 进度相关
    private var currentProgress = 0.0        // 当前进度百分比（前端临时进度）
    /**
     * Set only from server answers in startTask and reportProgress; it decides whether reporting
     * continues, while currentProgress is what listeners display.
     */
    private var serverProgress = 0.0         // 服务器确认的进度
    private var currentStage = STAGE_1       // 当前阶段
    /**
     * Tick count in STAGE_1; progress is elapsedSeconds / 30 × 80, so the 30th tick reaches
     * exactly 80.
     */
    private var elapsedSeconds = 0           // 已经过的秒数
    private var totalAmount = 0              // 总金额（从任务信息中获取）

    // 定时任务
    private var autoIncrementRunnable: Runnable? = null  // 自动增长任务（1秒）
    private var reportRunnable: Runnable? = null         // 上报任务（5秒）
    /**
     * True while a report request is in flight; cleared at the start of its callback or by reset.
     */
    private var isReporting = false          // 是否正在上报（防止并发）
    /**
     * Set just before the start request and cleared at the top of its callback, so calls made
     * while waiting are rejected.
     */
    private var isStarting = false           // 是否正在启动任务（防止重复启动）
    /**
     * Every timer and delayed report goes through this handler, which lets reset cancel them all
     * with one removeCallbacksAndMessages call.
     */
    private val handler = Handler(Looper.getMainLooper())

    // 回调
    private var progressListener: ((progress: Double, coins: Int, stage: String) -> Unit)? = null
    private var stageChangeListener: ((stage: String, progress: Double) -> Unit)? = null
    private var completionListener: ((canClaim: Boolean) -> Unit)? = null

    /**
     * 检查当前包名是否支持红包功能
     */
    fun isValidPackage(): Boolean {
        return DramaRedPackApi.isValidPackage(context.packageName)
    }

    /**
     * 启动红包任务
     * @param callback 启动结果回调，返回任务信息
     */
    fun startTask(callback: (success: Boolean, task: RedPackTask?) -> Unit) {
        // 包名校验
        if (!isValidPackage()) {
            Log.w(TAG, "⚠️ 当前包名不支持红包功能: ${context.packageName}")
            callback(false, null)
            return
        }

        // 防止重复启动
        if (isStarting) {
            Log.w(TAG, "⚠️ 任务正在启动中，忽略重复调用")
            callback(false, null)
            return
        }

        // 如果已有任务，直接返回（单任务模式）
        if (currentTask != null) {
            // A repeat call while a task exists reports success with the same task and schedules
            // no new timers or reports.
            Log.d(TAG, "✅ 已有活动任务，直接返回: taskId=${currentTask?.taskId}")
            callback(true, currentTask)
            return
        }

        val token = TokenUtils.getToken(context)
        if (token.isNullOrEmpty()) {
            Log.e(TAG, "❌ Token为空，无法启动任务")
            callback(false, null)
            return
        }

        Log.d(TAG, "========== 启动红包任务 ==========")
        Log.d(TAG, "📍 调用堆栈:")
        // Logs the caller's top eight stack frames to show who started the task.
        Thread.currentThread().stackTrace.take(8).forEach { element ->
            Log.d(TAG, "  at ${element.className}.${element.methodName}(${element.fileName}:${element.lineNumber})")
        }

        isStarting = true

        // 调用API启动任务
        DramaRedPackApi.startTask(token) { success, task ->
            Log.d(TAG, "🔔 收到startTask回调: success=$success, task=$task")
            isStarting = false

            if (success && task != null) {
                currentTask = task
                // totalAmount has to be stored before the coins are derived from it; for example
                // totalAmount 300 at server progress 50 gives 150 coins.
                totalAmount = task.totalAmount  // 保存总金额
                // 根据进度计算初始累积金币（总金币 * 进度百分比）
                accumulatedCoins = (totalAmount * (task.currentProgress / 100.0)).toInt()
                currentProgress = task.currentProgress
                serverProgress = task.currentProgress
                currentStage = task.currentStage

                Log.d(TAG, "✅ 任务启动成功")
                Log.d(TAG, "  任务ID: ${task.taskId}")
                Log.d(TAG, "  总金额: $totalAmount")
                Log.d(TAG, "  服务器返回进度: ${task.currentProgress}%")
                Log.d(TAG, "  计算初始金币: $accumulatedCoins (总金币 * 进度)")
                Log.d(TAG, "  当前进度: ${currentProgress}%")
                Log.d(TAG, "  当前阶段: $currentStage")

                // 根据当前进度判断状态
                if (currentStage == STAGE_1 && currentProgress < STAGE_ONE_THRESHOLD) {
                    // 第一阶段：80%以下
                    // 按当前服务器进度换算已经过的秒数：progress / 80 * 30
                    elapsedSeconds = ((currentProgress / STAGE_ONE_THRESHOLD) * TOTAL_DURATION_SECONDS).toInt()
                    // Resumes ticking from the server's progress, for example 40% gives 40 / 80 ×
                    // 30 = 15 seconds, so the next tick shows 16 / 30 × 80 ≈ 42.67%.
                    Log.d(TAG, "  从第${elapsedSeconds}秒继续自动增长")
                    // Ticking starts at once, but the first report waits one REPORT_INTERVAL. A
                    // STAGE_1 task already at or above 80% takes the branch below instead.
                    startAutoIncrement()
                    // 延迟5秒后开始上报
                    handler.postDelayed({
                        // After this first delayed call, the report loop keeps itself going from
                        // reportProgress's callback.
                        scheduleNextReport()
                    }, REPORT_INTERVAL)
                } else if (currentStage == STAGE_2) {
                    // 第二阶段：80%-100%，等待观看广告
                    Log.d(TAG, "  已在第二阶段，等待观看广告")
                    // 第二阶段也需要继续上报，等待服务器确认进度达到80%
                    if (serverProgress < STAGE_ONE_THRESHOLD) {
                        // Reports are scheduled only while the server is below 80%; otherwise
                        // nothing runs in STAGE_2 until watchAd is called.
                        Log.d(TAG, "  服务器进度未达到80%，继续上报直到确认")
                        handler.postDelayed({
                            scheduleNextReport()
                        }, REPORT_INTERVAL)
                    }
                } else if (currentStage == STAGE_1) {
                    // 第一阶段进度已达80%（服务器已确认）：与上报确认时一样进入第二阶段，等待观看广告
                    currentStage = STAGE_2
                    Log.d(TAG, "🎯 进入第二阶段")
                    // This path schedules neither ticks nor reports; the listener gets STAGE_2
                    // with the server's progress.
                    stageChangeListener?.invoke(currentStage, currentProgress)
                } else if (currentStage == COMPLETED) {
                    // 任务已完成
                    Log.d(TAG, "  任务已完成")
                }

                // 任务启动成功，返回task信息（包含目标金额）
                callback(true, task)
            } else {
                // currentTask stays null, so a later startTask sends a new request.
                Log.e(TAG, "❌ 任务启动失败")
                callback(false, null)
            }
        }
    }

    /**
     * 启动自动增长定时器（前端每1秒递增进度）
     * 基于已过时间计算进度，而不是固定的增加值
     */
    private fun startAutoIncrement() {
        // 停止之前的定时器
        stopAutoIncrement()

        Log.d(TAG, "▶️ 启动自动进度增长")
        Log.d(TAG, "  初始进度: ${currentProgress}%")
        Log.d(TAG, "  当前阶段: $currentStage")
        Log.d(TAG, "  总时长: ${TOTAL_DURATION_SECONDS}秒")
        Log.d(TAG, "  每秒增长: ${PROGRESS_PER_SECOND}%")

        // The runnable re-posts itself each second while the stage and threshold check passes, so
        // a stage change from the server stops it at its next run without cancelling it.
        autoIncrementRunnable = object : Runnable {
            override fun run() {
                if (currentStage == STAGE_1 && currentProgress < STAGE_ONE_THRESHOLD) {
                    // 基于已过时间计算进度（更准确）
                    elapsedSeconds++
                    currentProgress = (elapsedSeconds.toDouble() / TOTAL_DURATION_SECONDS) * STAGE_ONE_THRESHOLD

                    // 更新累积金币（基于当前进度）
                    accumulatedCoins = (totalAmount * (currentProgress / 100.0)).toInt()

                    Log.d(TAG, "💰 时间: ${elapsedSeconds}秒, 前端进度: ${currentProgress}%, 金币: $accumulatedCoins, 服务器进度: ${serverProgress}%")

                    // 检查是否达到80%阈值（基于时间）
                    if (currentProgress >= STAGE_ONE_THRESHOLD) {
                        // 前端进度达到80%，停止自动增长，等待服务器确认
                        currentProgress = STAGE_ONE_THRESHOLD
                        // At the 30th tick progress is 80, so it is pinned at the threshold and
                        // the timer stops for good; the switch to STAGE_2 is left to
                        // reportProgress once the server confirms.
                        Log.d(TAG, "⏸️ 前端进度达到80%，等待服务器确认")
                        stopAutoIncrement()
                        progressListener?.invoke(currentProgress, accumulatedCoins, currentStage)
                    } else {
                        progressListener?.invoke(currentProgress, accumulatedCoins, currentStage)
                        // 继续自动增长
                        handler.postDelayed(this, AUTO_INCREMENT_INTERVAL)
                    }
                } else {
                    Log.d(TAG, "⏸️ 自动增长已停止（当前阶段: $currentStage, 前端进度: ${currentProgress}%, 服务器进度: ${serverProgress}%）")
                }
            }
        }
        // The first run comes right away rather than after a second, so the first visible step is
        // elapsedSeconds 1 → 2.67%.
        handler.post(autoIncrementRunnable!!)
    }

    /**
     * 停止自动增长定时器
     */
    private fun stopAutoIncrement() {
        autoIncrementRunnable?.let {
            // Cancels only a queued run; when called from inside run it just drops the reference,
            // since that run is not queued again.
            handler.removeCallbacks(it)
            autoIncrementRunnable = null
            Log.d(TAG, "⏹️ 自动进度增长已停止")
        }
    }

    /**
     * 调度下一次上报
     */
    private fun scheduleNextReport() {
        // A report in flight reschedules from its own callback, so skipping here keeps a second
        // loop from starting.
        if (isReporting) {
            Log.d(TAG, "⏭️ 正在上报中，跳过本次调度")
            return
        }

        // 检查服务器确认的进度是否已达到80%
        if (serverProgress >= STAGE_ONE_THRESHOLD) {
            // Nothing posts another report after this return, so the loop ends once the server
            // confirms 80%.
            Log.d(TAG, "⏹️ 服务器进度已达到80%，停止上报")
            return
        }

        reportProgress()
    }

    /**
     * 上报进度到服务器
     */
    private fun reportProgress() {
        // Without a task or token it returns without rescheduling, so the 5-second loop ends here.
        val task = currentTask ?: return
        val token = TokenUtils.getToken(context) ?: return

        // 防止并发上报
        if (isReporting) {
            Log.d(TAG, "⏭️ 正在上报中，忽略重复调用")
            return
        }
        isReporting = true

        Log.d(TAG, "📤 准备上报进度")
        Log.d(TAG, "  前端进度: ${currentProgress}%")
        Log.d(TAG, "  服务器进度: ${serverProgress}%")
        Log.d(TAG, "  累积金币: $accumulatedCoins")
        Log.d(TAG, "  当前阶段: $currentStage")

        // 上报时使用前端累积的进度（基于已过时间）
        val reportingProgress = currentProgress

        // Sends the local time-based progress and coins; the server's answer becomes
        // serverProgress.
        DramaRedPackApi.reportProgress(token, task.taskId, reportingProgress, accumulatedCoins) { success, response ->
            isReporting = false

            if (success && response != null) {
                Log.d(TAG, "✅ 上报成功")
                Log.d(TAG, "  服务器返回阶段: ${response.currentStage}")
                Log.d(TAG, "  服务器返回进度: ${response.currentProgress}%")

                // 更新服务器确认的进度
                serverProgress = response.currentProgress

                // 检查阶段是否变更
                if (response.currentStage != currentStage) {
                    // The server's stage replaces the local one; because ticking runs only in
                    // STAGE_1, this also halts the timer at its next run.
                    Log.d(TAG, "🔄 阶段变更: $currentStage -> ${response.currentStage}")
                    currentStage = response.currentStage
                    stageChangeListener?.invoke(currentStage, currentProgress)
                }

                // 根据服务器确认的进度决定是否继续上报
                if (serverProgress >= STAGE_ONE_THRESHOLD) {
                    // Moving to STAGE_2 here needs both the server and the local progress at 80 or
                    // more, and is skipped if the stage is already STAGE_2 or COMPLETED.
                    Log.d(TAG, "✅ 服务器确认进度达到80%（${serverProgress}%），停止上报")
                    // 服务器确认80%后，如果前端也达到80%，进入第二阶段
                    if (currentProgress >= STAGE_ONE_THRESHOLD && currentStage != STAGE_2 && currentStage != COMPLETED) {
                        currentStage = STAGE_2
                        Log.d(TAG, "🎯 进入第二阶段")
                        stageChangeListener?.invoke(currentStage, currentProgress)
                    }
                } else {
                    // 服务器进度还未达到80%，继续5秒后上报
                    Log.d(TAG, "⏩ 服务器进度未达到80%（${serverProgress}%），5秒后继续上报")
                    // Reports after a success stay 5 seconds apart and each goes through
                    // scheduleNextReport's checks again.
                    handler.postDelayed({
                        scheduleNextReport()
                    }, REPORT_INTERVAL)
                }
            } else {
                // Failures retry every 5 seconds without a limit, until a success reaches 80% or
                // reset cancels the handler.
                Log.e(TAG, "❌ 上报失败，5秒后重试")
                // 上报失败，5秒后重试
                handler.postDelayed({
                    scheduleNextReport()
                }, REPORT_INTERVAL)
            }
        }
    }

    /**
     * 观看广告，更新任务进度
     * @param requestToken 广告sdk请求令牌
     * @param callback 结果回调
     */
    fun watchAd(requestToken: String, callback: (success: Boolean, progress: Double, completed: Boolean) -> Unit) {
        val task = currentTask ?: run {
            Log.e(TAG, "❌ 当前没有活动任务")
            callback(false, 0.0, false)
            return
        }

        val token = TokenUtils.getToken(context)
        if (token.isNullOrEmpty()) {
            Log.e(TAG, "❌ Token为空")
            callback(false, 0.0, false)
            return
        }

        // The server's progress replaces currentProgress and the coins, for example totalAmount
        // 500 at 90% gives 450, while serverProgress is left unchanged.
        DramaRedPackApi.watchAd(token, task.taskId, requestToken) { success, newProgress, completed ->
            if (success) {
                // 更新进度和金币（基于服务端返回的进度重新计算）
                currentProgress = newProgress
                accumulatedCoins = (totalAmount * (newProgress / 100.0)).toInt()

                Log.d(TAG, "💰 计算金币: totalAmount=$totalAmount, progress=$newProgress%, accumulatedCoins=$accumulatedCoins")

                if (completed) {
                    // Completion sets the stage before both listeners run, so the progress
                    // listener below also sees COMPLETED.
                    currentStage = COMPLETED
                    Log.d(TAG, "🎉 任务完成！可以领取红包")
                    completionListener?.invoke(true)
                }

                progressListener?.invoke(currentProgress, accumulatedCoins, currentStage)
            }

            // The caller is answered whether or not the request succeeded, with whatever progress
            // the API returned.
            callback(success, newProgress, completed)
        }
    }

    /**
     * 领取红包
     * @param callback 领取结果回调，返回获得的金币数量
     */
    fun claimRedPack(callback: (success: Boolean, coins: Int) -> Unit) {
        val task = currentTask ?: run {
            Log.e(TAG, "❌ 当前没有活动任务")
            callback(false, 0)
            return
        }

        val token = TokenUtils.getToken(context)
        if (token.isNullOrEmpty()) {
            Log.e(TAG, "❌ Token为空")
            callback(false, 0)
            return
        }

        DramaRedPackApi.claimRedPack(token, task.taskId) { success, coins ->
            if (success) {
                Log.d(TAG, "🎁 红包领取成功: $coins 金币")
                // 领取成功后重置任务状态
                reset()
            }
            callback(success, coins)
        }
    }

    /**
     * 设置进度变更监听器
     */
    fun setProgressListener(listener: (progress: Double, coins: Int, stage: String) -> Unit) {
        this.progressListener = listener
    }

    /**
     * 设置阶段变更监听器
     */
    fun setStageChangeListener(listener: (stage: String, progress: Double) -> Unit) {
        this.stageChangeListener = listener
    }

    /**
     * 设置任务完成监听器
     */
    fun setCompletionListener(listener: (canClaim: Boolean) -> Unit) {
        this.completionListener = listener
    }

    /**
     * 清除监听器（仅当进度监听器仍是传入的那个，即未被更新的View替换时）
     */
    fun clearListeners(listener: (progress: Double, coins: Int, stage: String) -> Unit) {
        // Compared by identity, so a view that has since been replaced cannot clear the listeners
        // set by the newer view; the other two listeners are cleared only when this one matches.
        if (progressListener !== listener) return
        progressListener = null
        stageChangeListener = null
        completionListener = null
    }

    /**
     * 获取当前进度（前端临时展示用的进度）
     */
    fun getCurrentProgress(): Double = currentProgress

    /**
     * 获取当前累积金币
     */
    fun getCurrentCoins(): Int = accumulatedCoins

    /**
     * 获取当前阶段
     */
    fun getCurrentStage(): String = currentStage

    /**
     * 是否在第二阶段
     */
    fun isInStageTwo(): Boolean = currentStage == STAGE_2

    /**
     * 是否任务完成
     */
    fun isCompleted(): Boolean = currentStage == COMPLETED

    /**
     * 重置任务状态
     */
    fun reset() {
        stopAutoIncrement()
        // Clearing with null also drops the delayed first report posted by startTask and any
        // pending retry.
        handler.removeCallbacksAndMessages(null)

        currentTask = null
        accumulatedCoins = 0
        currentProgress = 0.0
        serverProgress = 0.0
        currentStage = STAGE_1
        elapsedSeconds = 0
        isReporting = false

        Log.d(TAG, "🔄 任务已重置")
    }

    /**
     * 销毁管理器
     */
    fun destroy() {
        reset()
        // Unlike reset, destroy also drops the listeners; the singleton instance itself is kept.
        progressListener = null
        stageChangeListener = null
        completionListener = null

        Log.d(TAG, "💥 管理器已销毁")
    }
}
