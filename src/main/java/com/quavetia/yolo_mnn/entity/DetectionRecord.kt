/*
 * DetectionRecord holds one saved detection run: the image and thumbnail paths, the thresholds
 * used, the result of comparing two passes, user corrections and a mode string. The detection
 * counts are plain body properties, filled either by calculateStats or by the companion factories
 * through apply right after construction. getConsistencyStatus first checks isDualCaptureMode and
 * then isConsistent, and getDifferenceDescription turns that status into display text. Each
 * factory stamps the record with the current time and fixes captureMode to "single" or "dual".
 */
package com.quavetia.yolo_mnn.entity

import com.quavetia.yolomnn.detector.model.Detection

/**
 * 检测记录实体类
 */
data class DetectionRecord(
    val id: Long = 0,
    
    // === 基本信息 ===
    val timestamp: Long = System.currentTimeMillis(),   // 检测时间戳
    val imagePath: String,                      // 主图片路径
    val thumbnailPath: String,                  // 主缩略图路径
    
    // === 双次拍摄信息（双次拍摄模式使用）===
    val secondImagePath: String? = null,        // 第二张图片路径（可选）
    val secondThumbnailPath: String? = null,    // 第二张缩略图路径（可选）
    
    // === 参数设置 ===
    val confidenceThreshold: Float = 0.5f,      // 置信度阈值
    val nmsThreshold: Float = 0.3f,             // NMS阈值
    
    // === 双次拍摄参数（详细记录两次检测的不同参数）===
    val firstConfidenceThreshold: Float = 0.5f, // 第一次检测置信度阈值
    val firstNmsThreshold: Float = 0.3f,        // 第一次检测NMS阈值
    val secondConfidenceThreshold: Float = 0.3f,// 第二次检测置信度阈值
    val secondNmsThreshold: Float = 0.3f,       // 第二次检测NMS阈值
    
    // === 比对结果 ===
    val comparisonDifference: Int? = null,      // 比对差异数量（双次拍摄模式使用）
    val isConsistent: Boolean? = null,          // 两次检测是否一致
    
    // === 用户修改信息 ===
    val userCorrectedCount: Int? = null,        // 用户修正的数量（如果用户修改了检测结果）
    val userNotes: String? = null,              // 用户备注
    
    // === 检测模式标识 ===
    val captureMode: String = "dual"            // 拍摄模式：single/dual
) {
    // 从 DetectionResult 列表计算得出的统计信息（不参与构造参数）
    var firstDetectionCount: Int = 0
    /**
     * Because these two counts are declared in the body and not in the constructor, the data class
     * equals, hashCode, toString and copy leave them out, so a copy() starts with both at 0 and
     * they must be set again.
     */
    var secondDetectionCount: Int = 0
    
    /**
     * 计算统计信息
     * @param firstResults 第一次检测结果
     * @param secondResults 第二次检测结果（双次拍摄时）
     */
    fun calculateStats(firstResults: List<DetectionResult>, secondResults: List<DetectionResult>) {
        // Only the list sizes are kept, and earlier values are overwritten; empty lists give 0.
        firstDetectionCount = firstResults.size
        secondDetectionCount = secondResults.size
    }
    
    /**
     * 获取格式化的时间字符串
     */
    fun getFormattedTime(): String {
        val date = java.util.Date(timestamp)
        // A new formatter is built on each call, and it uses the default locale and default time
        // zone, so the same timestamp can print differently on different devices.
        val formatter = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
        return formatter.format(date)
    }
    
    /**
     * 检查是否有用户修正
     */
    fun hasUserCorrection(): Boolean {
        // Any non-null value counts as a correction, so a corrected count of 0 still returns true.
        return userCorrectedCount != null
    }
    
    /**
     * 检查是否为双次拍摄模式
     */
    fun isDualCaptureMode(): Boolean {
        // Both conditions are needed: captureMode defaults to "dual", so a record built directly
        // without a second image path is still not treated as dual.
        return captureMode == "dual" && secondImagePath != null
    }
    
    /**
     * 获取一致性状态
     */
    fun getConsistencyStatus(): ConsistencyStatus {
        // Order matters: a non-dual record reports UNKNOWN even when isConsistent is set, and a
        // dual record with a null isConsistent also falls through to UNKNOWN.
        return when {
            !isDualCaptureMode() -> ConsistencyStatus.UNKNOWN
            isConsistent == true -> ConsistencyStatus.CONSISTENT
            isConsistent == false -> ConsistencyStatus.INCONSISTENT
            else -> ConsistencyStatus.UNKNOWN
        }
    }
    
    /**
     * 获取差异描述
     */
    fun getDifferenceDescription(): String {
        return when (getConsistencyStatus()) {
            ConsistencyStatus.CONSISTENT -> "两次检测结果一致"
            // If comparisonDifference is null, the text shows 0 differences.
            ConsistencyStatus.INCONSISTENT -> "差异: ${comparisonDifference ?: 0}个"
            ConsistencyStatus.UNKNOWN -> "未进行比对"
        }
    }
    
    /**
     * Only getConsistencyStatus produces these values.
     */
    enum class ConsistencyStatus {
        CONSISTENT,     // 一致
        INCONSISTENT,   // 不一致
        UNKNOWN         // 未知
    }
    
    companion object {
        /**
         * 创建单次拍摄记录
         */
        fun createFromSingleCapture(
            imagePath: String,
            thumbnailPath: String,
            results: List<Detection>,
            confidenceThreshold: Float = 0.5f,
            nmsThreshold: Float = 0.3f
        ): DetectionRecord {
            // Only firstDetectionCount is set, so secondDetectionCount stays 0. The four per-pass
            // threshold fields keep their defaults of 0.5, 0.3, 0.3 and 0.3 rather than the values
            // passed in.
            return DetectionRecord(
                timestamp = System.currentTimeMillis(),
                imagePath = imagePath,
                thumbnailPath = thumbnailPath,
                secondImagePath = null,
                secondThumbnailPath = null,
                confidenceThreshold = confidenceThreshold,
                nmsThreshold = nmsThreshold,
                comparisonDifference = null,
                isConsistent = null,
                userCorrectedCount = null,
                userNotes = null,
                captureMode = "single"
            ).apply { firstDetectionCount = results.size }
        }
        
        /**
         * 创建双次拍摄记录
         */
        fun createFromDualCaptures(
            firstImagePath: String,
            firstThumbnailPath: String,
            secondImagePath: String,
            secondThumbnailPath: String,
            firstResults: List<Detection>,
            secondResults: List<Detection>,
            confidenceThreshold: Float = 0.5f,
            nmsThreshold: Float = 0.3f,
            comparisonDifference: Int = 0,
            isConsistent: Boolean = true
        ): DetectionRecord {
            // One pair of thresholds is copied into all six threshold fields. comparisonDifference
            // defaults to 0 and isConsistent to true, so a caller that leaves them out gets a
            // record that reports CONSISTENT.
            return DetectionRecord(
                timestamp = System.currentTimeMillis(),
                imagePath = firstImagePath,
                thumbnailPath = firstThumbnailPath,
                secondImagePath = secondImagePath,
                secondThumbnailPath = secondThumbnailPath,
                confidenceThreshold = confidenceThreshold,
                nmsThreshold = nmsThreshold,
                firstConfidenceThreshold = confidenceThreshold,  // 双次拍摄使用相同参数
                firstNmsThreshold = nmsThreshold,
                secondConfidenceThreshold = confidenceThreshold,
                secondNmsThreshold = nmsThreshold,
                comparisonDifference = comparisonDifference,
                isConsistent = isConsistent,
                userCorrectedCount = null,
                userNotes = null,
                captureMode = "dual"
            ).apply {
                firstDetectionCount = firstResults.size
                secondDetectionCount = secondResults.size
            }
        }
        
        /**
         * 从 Detection 列表创建记录
         */
        fun createFromDetections(
            imagePath: String,
            thumbnailPath: String,
            firstResults: List<Detection>,
            secondResults: List<Detection>,
            firstConfidenceThreshold: Float = 0.5f,
            firstNmsThreshold: Float = 0.3f,
            secondConfidenceThreshold: Float = 0.3f,
            secondNmsThreshold: Float = 0.3f
        ): DetectionRecord {
            // The per-pass thresholds are stored here, while confidenceThreshold and nmsThreshold
            // keep their defaults of 0.5 and 0.3. With mode "single" and no second path,
            // getConsistencyStatus returns UNKNOWN even when secondDetectionCount is above 0.
            return DetectionRecord(
                timestamp = System.currentTimeMillis(),
                imagePath = imagePath,
                thumbnailPath = thumbnailPath,
                secondImagePath = null,
                secondThumbnailPath = null,
                firstConfidenceThreshold = firstConfidenceThreshold,
                firstNmsThreshold = firstNmsThreshold,
                secondConfidenceThreshold = secondConfidenceThreshold,
                secondNmsThreshold = secondNmsThreshold,
                comparisonDifference = null,
                isConsistent = null,
                userCorrectedCount = null,
                userNotes = null,
                captureMode = "single"
            ).apply {
                firstDetectionCount = firstResults.size
                secondDetectionCount = secondResults.size
            }
        }
    }
}
