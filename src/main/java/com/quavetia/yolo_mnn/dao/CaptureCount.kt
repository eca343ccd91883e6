package com.quavetia.yolo_mnn.dao

/**
 * 采集检测数量统计
 */
data class CaptureCount(
    val captureIndex: Int,
    val count: Int
)
