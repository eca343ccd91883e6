/*
 * Stores one detected object as flat fields tied to a record and capture, and converts its box
 * between an android Rect and four edge integers.
 */
package com.quavetia.yolo_mnn.entity

import android.graphics.Rect
import com.quavetia.yolomnn.detector.model.Detection

data class DetectionResult(
    val id: Long = 0,
    val recordId: Long = 0,
    val captureId: Long = 0,
    val className: String,
    val confidence: Float,
    val boundingBoxLeft: Int,
    val boundingBoxTop: Int,
    val boundingBoxRight: Int,
    val boundingBoxBottom: Int,
    val detectionIndex: Int = 0
) {
    /**
     * Edges go back in left, top, right, bottom order, matching how fromDetection splits them.
     */
    fun toRect(): Rect = Rect(boundingBoxLeft, boundingBoxTop, boundingBoxRight, boundingBoxBottom)

    companion object {
        // id keeps its default of 0, and the caller supplies the record, capture and index.
        fun fromDetection(
            detection: Detection,
            recordId: Long,
            captureId: Long,
            detectionIndex: Int
        ): DetectionResult = DetectionResult(
            recordId = recordId,
            captureId = captureId,
            className = detection.className,
            confidence = detection.confidence,
            boundingBoxLeft = detection.boundingBox.left,
            boundingBoxTop = detection.boundingBox.top,
            boundingBoxRight = detection.boundingBox.right,
            boundingBoxBottom = detection.boundingBox.bottom,
            detectionIndex = detectionIndex
        )
    }
}
