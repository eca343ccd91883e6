/*
 * Pairs one capture row with the detection results whose capture_id equals the capture's id, as
 * Room fills the relation, and summarises their confidence values, with each summary returning
 * 0.0f when the list is empty.
 */
package com.quavetia.yolo_mnn.dao

import com.quavetia.yolo_mnn.entity.Capture
import com.quavetia.yolo_mnn.entity.DetectionResult

/**
 * 采集关联的检测结果数据类
 */
data class CaptureWithResults(
    @androidx.room.Embedded
    val capture: Capture,
    
    @androidx.room.Relation(
        parentColumn = "id",
        entityColumn = "capture_id"
    )
    val results: List<DetectionResult>
) {
    /**
     * 获取平均置信度
     */
    fun getAverageConfidence(): Float {
        // The empty check matters because average() of an empty list gives NaN; otherwise the mean
        // is taken in Double and narrowed, e.g. 0.5 and 0.9 give 0.7.
        return if (results.isNotEmpty()) {
            results.map { it.confidence }.average().toFloat()
        } else 0.0f
    }
    
    /**
     * 获取最大置信度
     */
    fun getMaxConfidence(): Float {
        return results.maxOfOrNull { it.confidence } ?: 0.0f
    }
    
    /**
     * 获取最小置信度
     */
    fun getMinConfidence(): Float {
        return results.minOfOrNull { it.confidence } ?: 0.0f
    }
}
