package com.quavetia.yolo_mnn.network.models

import com.google.gson.annotations.SerializedName

/**
 * 训练数据样本
 */
data class TrainingSampleData(
    @SerializedName("uuid")
    val uuid: String? = null, // 可选
    @SerializedName("deviceInfo")
    val deviceInfo: DeviceInfo,
    @SerializedName("modelInfo")
    val modelInfo: TrainingModelInfo,
    @SerializedName("captureInfo")
    val captureInfo: CaptureInfo,
    @SerializedName("detectionConfig")
    val detectionConfig: DetectionConfig,
    @SerializedName("detections")
    val detections: List<DetectionItem>,
    @SerializedName("correction")
    val correction: CorrectionInfo
)
