/*
 * Loads a detection record with its captures, each capture carrying its own results through
 * CaptureWithResults, and answers count and lookup questions from that nested list in memory
 * without further queries.
 */
package com.quavetia.yolo_mnn.dao

import com.quavetia.yolo_mnn.entity.Capture
import com.quavetia.yolo_mnn.entity.DetectionRecord
import com.quavetia.yolo_mnn.entity.DetectionResult

/**
 * 检测记录及其关联的采集图像数据类
 * 支持一对多的关系，一个记录可以有多个采集图像
 */
data class RecordWithCaptures(
    @androidx.room.Embedded
    val record: DetectionRecord,
    
    @androidx.room.Relation(
        entity = Capture::class,
        parentColumn = "id",
        entityColumn = "record_id"
    )
    val captures: List<CaptureWithResults>
) {
    /**
     * 获取总检测数量（所有采集图像的检测结果总和）
     */
    fun getTotalDetectionCount(): Int {
        // Adds the result list size of each capture, e.g. captures with 2, 0 and 3 results give 5.
        return captures.sumOf { it.results.size }
    }
    
    /**
     * 获取采集图像数量
     */
    fun getCaptureCount(): Int {
        return captures.size
    }
    
    /**
     * 获取是否为多图采集模式
     */
    fun isMultiCaptureMode(): Boolean {
        // 采集图像数量超过2，或有采集图像且记录的采集模式为"multi"
        return captures.size > 2 || (captures.size > 0 && record.captureMode == "multi")
    }
    
    /**
     * 根据采集索引获取检测结果
     */
    fun getResultsByCaptureIndex(index: Int): List<DetectionResult> {
        // Takes the first capture with that index; when none matches, an empty list is returned
        // instead of null.
        return captures.find { it.capture.captureIndex == index }?.results ?: emptyList()
    }
}
