/*
 * Builds a pill-shaped red-packet widget: a square area with a circular progress ring, an icon and
 * an overlaid label on the left, and an "earned coins" caption on the right. Progress comes from
 * two sources: a local ten-second ring countdown started by startCountdown or
 * startCountdownFromSeconds, and the shared DramaRedPackManager, whose progress, stage and
 * completion listeners are registered in initRedPackTask and moved onto the UI thread with post.
 * Every click goes through handleClick. Depending on the manager's state, it claims the packet,
 * runs a rewarded-video flow guarded by a debounce and a fifteen-second cooldown, or only plays a
 * shrink animation. initRedPackTask must run before clicks can do more than animate, because
 * without a manager handleClick returns early; detaching stops the timers and removes this view's
 * progress listener from the manager.
 */
package io.dcloud.uniplugin.drama

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import io.dcloud.uniplugin.drama.redpack.DramaRedPackManager

import org.json.JSONObject

/**
 * 倒计时红包View组件
 * 包含：圆形进度条 + 红包图标 + 倒计时文字 + 金币文案（叠加显示）
 */
class RedPacketCountdownView(context: Context) : LinearLayout(context) {

    companion object {
        private const val TAG = "RedPacketCountdownView"
        /**
         * Side of the square top area in dp. The ring fills it and the icon is 9dp smaller; at
         * density 3 the area is 180px square.
         */
        private const val DEFAULT_SIZE_DP = 60  // 容纳进度条+红包的区域尺寸
        /**
         * Full ring duration in milliseconds, also the base for the partial start computed in
         * startCountdownFromSeconds.
         */
        private const val COUNTDOWN_DURATION = 10_000L  // 10秒倒计时
        /**
         * Compared against whole seconds elapsed since lastAdWatchTime, so the remaining time a
         * toast shows is rounded to seconds.
         */
        private const val AD_COOLDOWN_SECONDS = 15  // 广告2冷却时间15秒
        private const val STAGE_TWO_THRESHOLD = 80.0  // 通知阈值80%
    }

    private val progressView: CircularProgressView
    private val redPacketImage: ImageView
    private val countdownText: TextView
    private val coinsText: TextView
    /**
     * Background for the whole row; a 99dp radius gives fully rounded ends at any height this
     * layout reaches.
     */
    private val containerBackground = GradientDrawable()

    private var pulseAnimator: ObjectAnimator? = null
    /**
     * Reset to 10 or clamped into 0..10 by the start methods, then decremented once per second by
     * secondUpdateRunnable; it can be read from outside but is written only here.
     */
    var remainingSeconds = 10  // 剩余秒数，默认10秒
        private set

    // 红包管理器
    private var redPackManager: DramaRedPackManager? = null
    // 本View设置的进度监听（分离时据此清除管理器中的监听）
    private var progressListener: ((progress: Double, coins: Int, stage: String) -> Unit)? = null
    // 是否已经通知过80%（防止重复通知）
    private var hasNotifiedStageTwo = false
    // 广告加载标记（防止重复点击）
    private var isLoadingAd = false
    // 广告2冷却管理
    private var lastAdWatchTime = 0L  // 上次观看广告2的时间戳
    private var adCooldownRunnable: Runnable? = null  // 冷却倒计时Runnable
    // 点击防抖（防止频繁点击）
    private var lastClickTime = 0L
    /**
     * Only consulted in stage two, and checked before the loading and cooldown checks.
     */
    private val CLICK_DEBOUNCE_INTERVAL = 1000L  // 点击间隔1秒

    /**
     * Only ticks the counter; it touches no text. It reschedules itself each second while the
     * decremented value is still non-negative.
     */
    private val secondUpdateRunnable = object : Runnable {
        override fun run() {
            remainingSeconds--
            if (remainingSeconds >= 0) {
                // 不再更新时间文本，只更新倒计时状态
                // 继续下一秒更新
                postDelayed(this, 1000)
            }
        }
    }

    init {
        orientation = HORIZONTAL
        // Disabling clipping lets the pulsing, scaled icon and the downward-shifted icon draw
        // outside their parents' bounds.
        clipChildren = false
        clipToPadding = false
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )

        // 设置容器背景（更透明的黑色）
        containerBackground.setColor(Color.parseColor("#99000000"))  // 更透明的黑色
        // The corner radius is larger than half the row height, so the background renders as a
        // capsule.
        containerBackground.cornerRadius = dpToPx(99f)
        background = containerBackground

        // 创建顶部区域（进度条 + 红包图标 + 倒计时文字）
        val topArea = FrameLayout(context).apply {
            clipChildren = false
            clipToPadding = false
            layoutParams = LayoutParams(
                dpToPx(DEFAULT_SIZE_DP),
                dpToPx(DEFAULT_SIZE_DP)
            )
            // 设置圆形半透明背景
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#80000000"))  // 半透明背景
                // Half of the 60dp side, so this background is a full circle behind the ring.
                cornerRadius = dpToPx(DEFAULT_SIZE_DP / 2f)
            }
        }

        // 圆形进度条（背景）- 完全填充顶部区域
        progressView = CircularProgressView(context).apply {
            // The ring uses the same size as the top area, so the stroke traces that circle's
            // edge.
            layoutParams = FrameLayout.LayoutParams(
                dpToPx(DEFAULT_SIZE_DP),
                dpToPx(DEFAULT_SIZE_DP)
            ).apply {
                gravity = Gravity.CENTER
            }
            setProgressColor(0xFFFF6B6B.toInt())  // 红色进度
            setProgressBackgroundColor(Color.TRANSPARENT)  // 透明背景
            // A 4dp stroke; the Float overload of dpToPx keeps the fractional pixels.
            setStrokeWidth(dpToPx(4f))
        }

        // 红包图标（上半部分）
        redPacketImage = ImageView(context).apply {
            // A 51dp icon centred and then pushed 18dp down, so its lower part extends past the
            // 60dp area; it stays visible only because clipping is disabled above.
            layoutParams = FrameLayout.LayoutParams(
                dpToPx(DEFAULT_SIZE_DP - 9),
                dpToPx(DEFAULT_SIZE_DP - 9)
            ).apply {
                gravity = Gravity.CENTER
                topMargin = dpToPx(18)  // 向下移动18dp，为文字留出空间
            }
            scaleType = ImageView.ScaleType.FIT_CENTER
            // 使用红包图标
            val resId = context.resources.getIdentifier(
                "ic_red_packet",
                "drawable",
                context.packageName
            )
            // getIdentifier returns 0 when no drawable named ic_red_packet exists in the app
            // package; in that case a system icon tinted red is used instead.
            if (resId != 0) {
                setImageResource(resId)
            } else {
                setImageResource(android.R.drawable.ic_menu_send)
                setColorFilter(0xFFFF6B6B.toInt())
            }
        }

        // 倒计时文字（叠加在红包图标上方，居中）
        countdownText = TextView(context).apply {
            // Pinned to the top centre with a 9dp margin, above the shifted icon.
            layoutParams = FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                topMargin = dpToPx(9)  // 在红包图标上方居中显示
            }
            // Initial label; updateCoinsText later replaces it with the coin count.
            text = "0"
            setTextColor(0xFFFE563C.toInt())  // 橙色文字
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            gravity = Gravity.CENTER
        }

        // The order of addView sets the drawing order: ring at the bottom, icon over it, label on
        // top.
        topArea.addView(progressView)
        topArea.addView(redPacketImage)
        topArea.addView(countdownText)

        // 金币文案（右侧叠加）
        val textContainer = LinearLayout(context).apply {
            orientation = VERTICAL
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )
            setPadding(dpToPx(6), 0, dpToPx(16), 0)
        }

        // 上方文字：已赚
        val earnedText = TextView(context).apply {
            text = "已赚"
            setTextColor(0xFFE5E5E5.toInt())  // 浅灰色
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            gravity = Gravity.START
        }

        // 下方文字：已赚金额
        coinsText = TextView(context).apply {
            text = "0金币"
            setTextColor(0xFFE5E5E5.toInt())  // 浅灰色
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            gravity = Gravity.START
            setTypeface(null, Typeface.BOLD)  // 加粗
        }

        textContainer.addView(earnedText)
        textContainer.addView(coinsText)

        // 添加子视图
        addView(topArea)
        addView(textContainer)

        // 设置点击事件
        setOnClickListener {
            // Default handler with no external callback; setOnRedPacketClickListener replaces it.
            onRedPacketClick()
        }
    }

    /**
     * 开始倒计时（10秒倒计时）
     */
    fun startCountdown() {
        // Always restarts from a full ten seconds and a full ring, whatever state the view was in.
        remainingSeconds = 10
        stopPulse()  // 停止脉冲

        applyCountdownStyle()
        progressView.setProgress(100f)  // 确保从满进度开始
        progressView.startCountdown(COUNTDOWN_DURATION) {
            onCountdownFinish()
        }

        // 启动秒数更新
        startSecondUpdate()
    }

    /**
     * 根据剩余秒数启动进度和倒计时
     * @param seconds 剩余秒数 (0-10)
     */
    fun startCountdownFromSeconds(seconds: Int) {
        // Out-of-range input is clamped: 15 becomes 10 and -3 becomes 0, which takes the finished
        // branch.
        remainingSeconds = seconds.coerceIn(0, 10)
        stopPulse()  // 停止任何正在进行的动画

        if (remainingSeconds > 0) {
            // 有剩余时间，启动倒计时
            applyCountdownStyle()
            // For 4 seconds left: 10000 - (10 - 4) * 1000 = 4000 ms, and the start percentage
            // passed below is 4 / 10 * 100 = 40.
            val elapsedTime = COUNTDOWN_DURATION - (10 - remainingSeconds) * 1000L
            progressView.startCountdown(
                elapsedTime,
                (remainingSeconds / 10f) * 100f
            ) {
                onCountdownFinish()
            }
            startSecondUpdate()
        } else {
            // 已完成，显示完成状态
            applyFinishedStyle()
            // With no time left, the ring is shown full and the icon pulses immediately, and no
            // second ticker is scheduled.
            startPulse()
        }
    }

    /**
     * 停止倒计时
     */
    fun stopCountdown() {
        // Cancels all three timed activities: the ring countdown, the second ticker and the pulse.
        progressView.stopCountdown()
        removeCallbacks(secondUpdateRunnable)
        stopPulse()
    }

    /**
     * 启动秒数更新
     */
    private fun startSecondUpdate() {
        // Removing any pending run first keeps a single ticker; a second one would decrement the
        // counter twice per second.
        removeCallbacks(secondUpdateRunnable)
        postDelayed(secondUpdateRunnable, 1000)
    }

    /**
     * 更新金币文案
     */
    private fun updateCoinsText(coins: Int) {
        // Both the caption and the label over the icon show the same coin text.
        coinsText.text = "${coins}金币"
        countdownText.text = "${coins}金币"
        Log.d(TAG, "💰 更新金币文案: $coins")
    }

    /**
     * 应用倒计时样式
     */
    private fun applyCountdownStyle() {
        progressView.setProgressColor(0xFFFF6B6B.toInt())
        progressView.setProgressBackgroundColor(Color.TRANSPARENT)  // 保持透明
    }

    /**
     * 应用完成样式（进度100%，圆条变为纯色）
     */
    private fun applyFinishedStyle() {
        // Setting the track colour equal to the progress colour makes the ring look solid whatever
        // its progress value.
        progressView.setProgressColor(0xFFFF6B6B.toInt())
        // 进度100%，设置背景颜色为纯色填满
        progressView.setProgressBackgroundColor(0xFFFF6B6B.toInt())
        progressView.setProgress(100f)
    }


    /**
     * 开始脉冲动画
     */
    private fun startPulse() {
        // Prevents stacked animators. Because stopPulse nulls the field, a later call starts a
        // fresh pulse.
        if (pulseAnimator?.isRunning == true) return

        // Scales the icon from 1.0 to 1.08 over 500 ms and back again, repeating until stopPulse
        // cancels it.
        pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(
            redPacketImage,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.08f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.08f)
        ).apply {
            duration = 500
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
    }

    /**
     * 停止脉冲动画
     */
    private fun stopPulse() {
        pulseAnimator?.cancel()
        pulseAnimator = null
        // Cancelling leaves the scale at whatever value it had mid-animation, so it is reset to 1
        // explicitly.
        redPacketImage.scaleX = 1f
        redPacketImage.scaleY = 1f
    }

    /**
     * 倒计时完成回调
     */
    private fun onCountdownFinish() {
        // Posted because callers include ring and manager callbacks, which may not run on the UI
        // thread.
        post {
            applyFinishedStyle()
            startPulse()
        }
    }

    /**
     * 红包图标点击事件（内部处理）
     */
    private fun onRedPacketClick() {
        // Delegates with no external callback, so only the internal flow runs.
        handleClick(null)
    }

    /**
     * 统一处理点击事件
     */
    private fun handleClick(externalCallback: (() -> Unit)?) {
        // 停止脉冲动画
        stopPulse()

        // 执行外部回调
        externalCallback?.invoke()

        // 获取管理器
        val manager = redPackManager
        // Without initRedPackTask, or when it returned early for an unsupported package, clicks
        // stop here after stopping the pulse and running the external callback.
        if (manager == null) {
            Log.e(TAG, "❌ Manager为空")
            return
        }

        // 检查任务是否完成，如果完成则领取红包
        if (manager.isCompleted()) {
            Log.d(TAG, "🎁 任务已完成，领取红包")
            claimRedPacket()
            return
        }

        if (manager.isInStageTwo()) {
            // 检查点击是否过快（防抖）
            val now = System.currentTimeMillis()
            // Example: clicks at 0 ms and 600 ms, and the second is ignored. A rejected click does
            // not move lastClickTime, so it does not extend the window.
            if (now - lastClickTime < CLICK_DEBOUNCE_INTERVAL) {
                Log.d(TAG, "⚠️ 点击过快，忽略本次点击")
                return
            }
            // Recorded before the loading and cooldown checks, so a click rejected by those checks
            // still starts a new debounce window.
            lastClickTime = now

            // 检查是否已经在加载广告
            if (isLoadingAd) {
                Log.d(TAG, "⚠️ 广告正在加载中，请稍候")
                Toast.makeText(context, "广告正在加载中，请稍候...", Toast.LENGTH_SHORT).show()
                return
            }

            // 检查是否在广告2冷却期内
            val cooldownRemaining = AD_COOLDOWN_SECONDS - ((now - lastAdWatchTime) / 1000)
            // Integer division: 6.5 s after the last watch gives 15 - 6 = 9 seconds remaining, and
            // 15 s gives 0, which allows the ad. A zero timestamp means no ad has been watched
            // yet.
            if (lastAdWatchTime > 0 && cooldownRemaining > 0) {
                Log.d(TAG, "⏰ 广告冷却中，剩余 ${cooldownRemaining}秒")
                Toast.makeText(context, "请等待 ${cooldownRemaining}秒 后再观看广告", Toast.LENGTH_SHORT).show()

                // 播放取消动画（缩小再归位）
                animate()
                    .scaleX(0.9f)
                    .scaleY(0.9f)
                    .setDuration(100)
                    .withEndAction {
                        // Chained in the end action so the view returns to full size only after
                        // the shrink finishes.
                        animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(100)
                            .start()
                    }
                    .start()

                return
            }

            // 进入广告2流程（第二阶段）
            Log.d(TAG, "🎬 进入第二阶段，播放激励视频广告")
            // Reached only in stage two, past the debounce, with no load in flight and the
            // cooldown over.
            showRewardVideoAd()
            return
        }

        // 第一阶段：进度自动增长，只播放点击反馈动画
        Log.d(TAG, "⏳ 第一阶段，进度自动增长中...")
        // Stage one is neither completed nor stage two, so a click only plays a 100 ms shrink
        // followed by a 100 ms restore.
        animate()
            .scaleX(0.9f)
            .scaleY(0.9f)
            .setDuration(100)
            .withEndAction {
                animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(100)
                    .start()
            }
            .start()
    }

    /**
     * 领取红包
     */
    private fun claimRedPacket() {
        val manager = redPackManager ?: return

        Log.d(TAG, "🎁 开始领取红包...")
        // The result is posted because the toasts must be shown on the UI thread. The view's
        // appearance is not changed here.
        manager.claimRedPack { success, coins ->
            post {
                if (success) {
                    Log.d(TAG, "✅ 红包领取成功: $coins 金币")
                    Toast.makeText(context, "恭喜获得 $coins 金币！", Toast.LENGTH_LONG).show()
                } else {
                    Log.e(TAG, "❌ 红包领取失败")
                    Toast.makeText(context, "领取失败，请重试", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * 显示激励视频广告
     */
    private fun showRewardVideoAd() {
        // A plain safe cast, so a context that only wraps an Activity fails here and the ad is not
        // loaded.
        val activity = context as? Activity
        if (activity == null) {
            Log.e(TAG, "❌ Context不是Activity，无法播放广告")
            Toast.makeText(context, "无法播放广告", Toast.LENGTH_SHORT).show()
            return
        }

        // Set before loading and cleared first in the callback on both outcomes, so a failed load
        // does not block later clicks.
        isLoadingAd = true
        Log.d(TAG, "========== 开始加载激励视频广告 ==========")
        Log.d(TAG, "Activity: ${activity.javaClass.simpleName}")

        // 显示加载提示
        post {
            Toast.makeText(context, "正在加载广告...", Toast.LENGTH_SHORT).show()
        }

        // The flow continues only when the load reports success and also returns a non-null
        // request token.
        CsjAdRewardVideoUtil.load(activity) { success: Boolean, requestToken: String?, ecpmInfo: JSONObject? ->
            isLoadingAd = false
            Log.d(TAG, "========== 广告加载回调 ==========")
            Log.d(TAG, "广告播放结果：success=$success, requestToken=$requestToken")

            if (success && requestToken != null) {
                Log.d(TAG, "✅ 广告播放完成，requestToken: $requestToken")

                // 打印eCPM信息
                if (ecpmInfo != null) {
                    Log.d(TAG, "========== eCPM信息 ==========")
                    // optString returns an empty string for a missing key; these values are only
                    // logged.
                    Log.d(TAG, "  eCPM: ${ecpmInfo.optString("ecpm")}分")
                    Log.d(TAG, "  ADN: ${ecpmInfo.optString("sdkName")}")
                    Log.d(TAG, "  代码位ID: ${ecpmInfo.optString("slotId")}")
                    Log.d(TAG, "  请求ID: ${ecpmInfo.optString("requestId")}")
                } else {
                    Log.w(TAG, "⚠️ 未获取到eCPM信息")
                }

                // 调用watchAd接口
                Log.d(TAG, "🌐 准备调用watchAd接口，requestToken: $requestToken")

                // The token is handed to the manager. If the manager reference is null, nothing
                // happens and no toast is shown.
                redPackManager?.watchAd(requestToken) { apiSuccess, progress, isCompleted ->
                    Log.d(TAG, "========== watchAd接口回调 ==========")
                    Log.d(TAG, "接口调用结果：apiSuccess=$apiSuccess, progress=$progress, isCompleted=$isCompleted")

                    if (apiSuccess) {
                        Log.d(TAG, "✅ 进度增加成功: $progress%")

                        // 更新广告2冷却时间
                        lastAdWatchTime = System.currentTimeMillis()
                        Log.d(TAG, "⏰ 开始广告冷却，${AD_COOLDOWN_SECONDS}秒后可再次观看")

                        // 获取当前金币数
                        val currentCoins = redPackManager?.getCurrentCoins() ?: 0
                        Log.d(TAG, "💰 当前金币数量: $currentCoins")

                        // 更新UI
                        updateProgressUI(progress)
                        post { updateCoinsText(currentCoins) }

                        // 检查是否完成
                        if (isCompleted) {
                            Log.d(TAG, "🎉 任务完成！")
                            post {
                                Toast.makeText(context, "恭喜完成任务！", Toast.LENGTH_SHORT).show()
                            }
                            // Switches to the finished style and pulse through onCountdownFinish,
                            // which posts the work.
                            onCountdownFinish()
                        } else {
                            // 第二阶段，进度已增加，冷却结束后可再次观看广告
                            post {
                                Toast.makeText(context, "进度已增加！${AD_COOLDOWN_SECONDS}秒后可再次观看广告", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        Log.e(TAG, "❌ 进度增加失败")
                        post {
                            Toast.makeText(context, "进度更新失败，请重试", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } else {
                Log.e(TAG, "❌ 广告播放失败: success=$success, requestToken=$requestToken")
                post {
                    Toast.makeText(context, "广告播放失败，请稍后重试", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * 更新进度UI
     */
    private fun updateProgressUI(progress: Double) {
        Log.d(TAG, "🎨 更新进度UI: $progress%")

        // Everything runs on the UI thread. When the caller is itself a posted block, this queues
        // the work one more time.
        post {
            // 更新进度条
            progressView.setProgress(progress.toFloat())

            // 根据进度更新UI
            if (progress >= 100.0) {
                // 进度达到100%，任务完成，显示领取红包
                Log.d(TAG, "  进度达到100%，显示完成样式")
                applyFinishedStyle()
                startPulse()
            } else {
                // 未完成，显示进度
                Log.d(TAG, "  进度: ${progress.toInt()}%")
                applyCountdownStyle()
            }
        }
    }

    /**
     * 初始化红包任务
     */
    fun initRedPackTask() {
        Log.d(TAG, "========== 初始化红包任务 ==========")
        Log.d(TAG, "📍 调用堆栈:")
        // Logs at most eight frames of the current thread's stack, to show which caller started
        // the task.
        Thread.currentThread().stackTrace.take(8).forEach { element ->
            Log.d(TAG, "  at ${element.className}.${element.methodName}(${element.fileName}:${element.lineNumber})")
        }

        // 获取红包管理器实例
        val manager = DramaRedPackManager.getInstance(context)

        // 检查是否支持当前包名
        if (!manager.isValidPackage()) {
            // An unsupported package leaves redPackManager null, so later clicks fall into the
            // early return in handleClick.
            Log.w(TAG, "⚠️ 当前包名不支持红包功能")
            return
        }

        // 保存引用
        redPackManager = manager

        // 设置进度监听
        val listener: (Double, Int, String) -> Unit = { progress, currentCoins, stage ->
            Log.d(TAG, "📊 进度更新: $progress%, 金币: $currentCoins, 阶段: $stage")

            // 在主线程更新UI
            post {
                updateProgressUI(progress)
                updateCoinsText(currentCoins)
            }
        }
        // The same instance is kept so that onDetachedFromWindow can pass it to clearListeners.
        progressListener = listener
        manager.setProgressListener(listener)

        // 设置阶段变更监听
        manager.setStageChangeListener { stage, progress ->
            Log.d(TAG, "🔔 阶段变更: $stage, 进度: $progress%")

            // The flag is never reset in this class, so the 80% effect fires at most once per view
            // instance.
            if (stage == "STAGE_2" && !hasNotifiedStageTwo) {
                hasNotifiedStageTwo = true
                // 80%时的特殊效果
                post {
                    // show80PercentNotification posts again internally, so it runs one extra turn
                    // of the UI queue later.
                    show80PercentNotification()
                }
            }
        }

        // 设置任务完成监听
        manager.setCompletionListener { canClaim ->
            Log.d(TAG, "🎉 任务完成，可以领取: $canClaim")
            // When canClaim is false only the log line runs, and the view keeps its current style.
            if (canClaim) {
                post {
                    onCountdownFinish()
                }
            }
        }

        // 启动任务
        Log.d(TAG, "🚀 准备启动红包任务...")
        // On success the view syncs with the manager's stored progress and coins, so a task
        // already in progress shows its current state.
        manager.startTask { success, task ->
            if (success && task != null) {
                Log.d(TAG, "✅ 红包任务启动成功")
                Log.d(TAG, "  任务ID: ${task.taskId}")

                // 获取当前进度和金币数
                val currentProgress = manager.getCurrentProgress()
                val currentCoins = manager.getCurrentCoins()
                Log.d(TAG, "  当前进度: $currentProgress%")
                Log.d(TAG, "  当前金币: $currentCoins (根据进度计算)")

                // 更新UI
                post {
                    updateProgressUI(currentProgress)
                    updateCoinsText(currentCoins)
                }
            } else {
                Log.e(TAG, "❌ 红包任务启动失败")
            }
        }
    }

    /**
     * 显示80%通知效果
     */
    private fun show80PercentNotification() {
        // Starts the pulse, which a later click stops through handleClick.
        post {
            Log.d(TAG, "🎯 达到80%，显示通知效果")
            // 播放脉冲动画吸引注意
            startPulse()
            // 显示Toast提示
            Toast.makeText(
                context,
                "已达到80%！观看广告继续增加进度",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * 设置红包图标资源
     */
    fun setRedPacketImage(resId: Int) {
        // Clears the tint that the fallback icon may have received, so a custom drawable shows in
        // its own colours.
        redPacketImage.setImageResource(resId)
        redPacketImage.clearColorFilter()
    }

    /**
     * 设置点击事件
     */
    fun setOnRedPacketClickListener(listener: () -> Unit) {
        // Replaces the default handler. The given callback runs first, and then the same internal
        // flow as an ordinary click.
        setOnClickListener {
            handleClick(listener)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the ring, the ticker and the pulse so that no posted work keeps running against a
        // detached view.
        stopCountdown()
        // 清理冷却Runnable
        adCooldownRunnable?.let { removeCallbacks(it) }
        // 清除仍属于本View的管理器监听，管理器不再持有已分离的View
        progressListener?.let { redPackManager?.clearListeners(it) }
    }

    /**
     * Truncates toward zero. For example, 9dp at density 2.625 is 23.625, which becomes 23 px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    /**
     * Keeps the fraction, which is used for corner radii and stroke width.
     */
    private fun dpToPx(dp: Float): Float {
        return dp * context.resources.displayMetrics.density
    }
}
