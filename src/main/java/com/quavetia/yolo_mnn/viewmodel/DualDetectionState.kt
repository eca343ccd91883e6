/*
 * Describes detecting twice as a closed set of states. The first result holds one detection list,
 * and the second holds both lists with a single image. The final state drops the image and carries
 * a non-null record instead.
 */
package com.quavetia.yolo_mnn.viewmodel

import android.graphics.Bitmap
import com.quavetia.yolo_mnn.entity.DetectionRecord
import com.quavetia.yolomnn.detector.model.Detection

/**
 * 双次检测状态
 */
sealed class DualDetectionState {
    object Idle : DualDetectionState()
    
    object Loading : DualDetectionState()
    
    /** 第一次检测完成 */
    data class FirstDetectionComplete(
        val bitmap: Bitmap,
        val detections: List<Detection>
    ) : DualDetectionState()
    
    /** 第二次检测完成（双次检测结果） */
    data class SecondDetectionComplete(
        val bitmap: Bitmap,
        val firstDetections: List<Detection>,
        val secondDetections: List<Detection>
    ) : DualDetectionState()
    
    /** 检测完成，附带检测记录 */
    data class Complete(
        val record: DetectionRecord,
        val firstDetections: List<Detection>,
        val secondDetections: List<Detection>
    ) : DualDetectionState()
    
    /**
     * Holds only a message, so earlier detection lists are not kept here.
     */
    data class Error(val message: String) : DualDetectionState()
    
    object NoModel : DualDetectionState()
}
