/*
 * Describes one detection run as a closed set of states: idle, loading, a result holding the image
 * and its detections, an error message, or no model.
 */
package com.quavetia.yolo_mnn.viewmodel

import android.graphics.Bitmap
import com.quavetia.yolomnn.detector.model.Detection

/**
 * 检测状态
 */
sealed class DetectionState {
    object Idle : DetectionState()

    object Loading : DetectionState()

    data class Success(
        val bitmap: Bitmap,
        val detections: List<Detection>
    ) : DetectionState()

    data class Error(
        val message: String
    ) : DetectionState()

    object NoModel : DetectionState()
}
