/*
 * Carries a progress report: the current stage and its progress.
 */
package io.dcloud.uniplugin.drama.redpack

data class ProgressReportResponse(
    val currentStage: String, // 当前阶段
    val currentProgress: Double // 当前阶段进度
)
