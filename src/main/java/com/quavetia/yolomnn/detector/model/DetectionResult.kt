/*
 * Bundles one image's detections with its timing and size. Its queries return new lists or values
 * and leave detections unchanged.
 */
package com.quavetia.yolomnn.detector.model

/**
 * 检测结果
 */
data class DetectionResult(
    /**
     * 检测到的目标列表
     */
    val detections: List<Detection>,

    /**
     * 推理耗时（毫秒）
     */
    val processTimeMs: Long,

    /**
     * 图像宽度
     */
    val imageWidth: Int,

    /**
     * 图像高度
     */
    val imageHeight: Int
) {
    /**
     * 获取最佳检测结果（置信度最高）
     */
    fun getBestDetection(): Detection? {
        // Returns null when the list is empty; when several detections share the top confidence,
        // the earliest one wins.
        return detections.maxByOrNull { it.confidence }
    }

    /**
     * 获取按置信度排序的检测结果
     */
    fun getSortedByConfidence(descending: Boolean = true): List<Detection> {
        return if (descending) {
            // Both sorts are stable, so detections with equal confidence keep their original
            // relative order.
            detections.sortedByDescending { it.confidence }
        } else {
            detections.sortedBy { it.confidence }
        }
    }

    /**
     * 过滤指定类别的检测结果
     */
    fun filterByClass(className: String): List<Detection> {
        // Exact, case-sensitive string match against className.
        return detections.filter { it.className == className }
    }

    /**
     * 过滤指定置信度以上的结果
     */
    fun filterByConfidence(threshold: Float): List<Detection> {
        // The threshold is inclusive, so a detection at exactly the threshold is kept.
        return detections.filter { it.confidence >= threshold }
    }

    /**
     * 获取检测数量
     */
    fun getCount(): Int = detections.size

    /**
     * 是否没有检测结果
     */
    fun isEmpty(): Boolean = detections.isEmpty()

    /**
     * 是否有检测结果
     */
    fun isNotEmpty(): Boolean = detections.isNotEmpty()
}
