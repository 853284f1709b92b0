package io.dcloud.uniplugin.drama

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View

/**
 * 圆形进度条（红包图标外圈），支持倒计时动画
 *
 * The track is a full ring in the background colour; the arc starts at 12 o'clock and runs
 * clockwise over progress percent (0..100) of the ring.
 */
class CircularProgressView(context: Context) : View(context) {

    companion object {
        private const val TICK_MS = 30L  // 倒计时刷新间隔
    }

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val oval = RectF()
    private var progress = 0f
    private val tickHandler = Handler(Looper.getMainLooper())
    private var ticker: Runnable? = null

    init {
        setProgressColor(Color.RED)
        setProgressBackgroundColor(Color.TRANSPARENT)
        setStrokeWidth(4 * resources.displayMetrics.density)
    }

    fun setProgressColor(color: Int) {
        progressPaint.color = color
        invalidate()
    }

    fun setProgressBackgroundColor(color: Int) {
        trackPaint.color = color
        invalidate()
    }

    fun setStrokeWidth(width: Float) {
        trackPaint.strokeWidth = width
        progressPaint.strokeWidth = width
        invalidate()
    }

    fun setProgress(percent: Float) {
        progress = percent.coerceIn(0f, 100f)
        invalidate()
    }

    /**
     * 倒计时：进度从 fromPercent 匀速降到 0，用时 durationMs，结束后调用 onFinish。
     * It ticks on the main looper against the uptime clock (not an animator, which the system's
     * animation scale could shorten). A new call or stopCountdown cancels the running one without
     * calling its onFinish.
     */
    fun startCountdown(durationMs: Long, fromPercent: Float = 100f, onFinish: () -> Unit) {
        stopCountdown()
        setProgress(fromPercent)
        val startPercent = progress
        val endAt = SystemClock.uptimeMillis() + durationMs
        ticker = object : Runnable {
            override fun run() {
                val left = endAt - SystemClock.uptimeMillis()
                if (left <= 0) {
                    ticker = null
                    setProgress(0f)
                    onFinish()
                    return
                }
                setProgress(startPercent * left / durationMs)
                tickHandler.postDelayed(this, TICK_MS)
            }
        }.also { tickHandler.post(it) }
    }

    fun stopCountdown() {
        ticker?.let { tickHandler.removeCallbacks(it) }
        ticker = null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val inset = progressPaint.strokeWidth / 2
        oval.set(inset, inset, width - inset, height - inset)
        canvas.drawArc(oval, 0f, 360f, false, trackPaint)
        if (progress > 0f) canvas.drawArc(oval, -90f, 360f * progress / 100f, false, progressPaint)
    }
}
