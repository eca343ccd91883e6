package com.quavetia.yolo_mnn.sync

/**
 * 批量上传结果
 */
data class UploadResult(
    val successCount: Int,
    val failedCount: Int,
    val totalCount: Int
)
