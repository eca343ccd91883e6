package com.quavetia.yolo_mnn.network.models

import com.google.gson.annotations.SerializedName

/**
 * 模型下载信息
 */
data class ModelDownloadInfo(
    @SerializedName("filename")
    val filename: String,
    @SerializedName("download_url")
    val downloadUrl: String,
    @SerializedName("is_encrypted")
    val isEncrypted: Boolean
)
