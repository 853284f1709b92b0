package io.dcloud.uniplugin.drama.redpack

/**
 * Coins are whole Int counts, while progress is a Double for the current stage only.
 */
data class RedPackTask(
    val taskId: String, // 红包任务ID
    val totalAmount: Int, // 总金币数
    val currentProgress: Double, // 当前阶段进度
    val currentStage: String, // 当前阶段
    val accumulatedCoins: Int, // 已累积金币
    val status: String, // 状态
    val isCompleted: Boolean, // 是否执行完毕
    val canClaim: Boolean // 是否可以领取
)
