package com.quavetia.yolo_mnn.network.models

import com.google.gson.annotations.SerializedName

// 模型信息数据类
data class ModelInfo(
    @SerializedName("id")
    val id: Long,
    @SerializedName("name")
    val name: String,
    @SerializedName("version")
    val version: String,
    @SerializedName("filename")
    val filename: String,
    @SerializedName("file_size")
    val fileSize: Long,
    @SerializedName("md5_hash")
    val md5Hash: String,
    @SerializedName("description")
    val description: String?,
    @SerializedName("input_width")
    val inputWidth: Int,
    @SerializedName("input_height")
    val inputHeight: Int,
    @SerializedName("confidence_threshold")
    val confidenceThreshold: Float,
    @SerializedName("nms_threshold")
    val nmsThreshold: Float,
    @SerializedName("download_count")
    val downloadCount: Int,
    @SerializedName("created_at")
    val createdAt: String
)
