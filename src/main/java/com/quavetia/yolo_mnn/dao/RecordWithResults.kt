/*
 * Loads a record with the detection results whose record_id matches its id, splits them by
 * detection_index into first and second passes, and hands both lists to record.calculateStats
 * whenever Room builds the object.
 */
package com.quavetia.yolo_mnn.dao

import com.quavetia.yolo_mnn.entity.DetectionRecord
import com.quavetia.yolo_mnn.entity.DetectionResult

/**
 * 检测记录及其关联的检测结果数据类
 * 支持两次检测结果的关联查询
 */
data class RecordWithResults(
    @androidx.room.Embedded
    val record: DetectionRecord,
    
    @androidx.room.Relation(
        parentColumn = "id",
        entityColumn = "record_id"
    )
    val allResults: List<DetectionResult>
) {
    /**
     * A result whose detection_index is neither 1 nor 2 lands in neither list.
     */
    fun getFirstResults(): List<DetectionResult> = allResults.filter { it.detectionIndex == 1 }
    fun getSecondResults(): List<DetectionResult> = allResults.filter { it.detectionIndex == 2 }
    
    init {
        // 自动计算统计信息
        record.calculateStats(getFirstResults(), getSecondResults())
    }
}
