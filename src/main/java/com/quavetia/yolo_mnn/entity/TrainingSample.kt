/*
 * Tracks the upload of one image, with its upload state, retry tracking and optional server
 * identifiers.
 */
package com.quavetia.yolo_mnn.entity

/**
 * Both timestamps default to construction time, and status starts as pending.
 */
data class TrainingSample(
    val id: Long = 0,
    val recordId: Long,
    val captureId: Long,
    val imagePath: String,
    val compressedImagePath: String? = null,
    val uploadStatus: String = "pending",
    val retryCount: Int = 0,
    val lastError: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val serverSampleId: String? = null,
    val serverUuid: String? = null
)
