package com.quavetia.yolo_mnn.network.models

import com.google.gson.annotations.SerializedName

/**
 * 训练数据上传响应
 */
data class TrainingUploadResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("data")
    val data: TrainingUploadResponseData?,
    @SerializedName("message")
    val message: String?
)
