/*
 * Describes a two-capture flow as a closed set of states. A finished single detection carries the
 * image, its detections, an optional record and a capture id that defaults to 0.
 */
package com.quavetia.yolo_mnn.viewmodel

import android.graphics.Bitmap
import com.quavetia.yolo_mnn.entity.DetectionRecord
import com.quavetia.yolomnn.detector.model.Detection

/**
 * 双次抓拍流程的状态
 */
sealed class DualCaptureState {
    /** 等待抓拍 */
    object WaitingCapture : DualCaptureState()

    /** 单次检测完成 */
    data class SingleDetectionComplete(
        val bitmap: Bitmap,
        val detections: List<Detection>,
        val record: DetectionRecord?,
        val captureId: Long = 0
    ) : DualCaptureState()

    /** 已确认 */
    object Confirmed : DualCaptureState()

    /** 处理中 */
    object Processing : DualCaptureState()

    /**
     * Holds only a message, so no image or detections are kept in this state.
     */
    data class Error(val message: String) : DualCaptureState()

    object NoModel : DualCaptureState()

    /** 初始空闲状态 */
    object Idle : DualCaptureState()
}
