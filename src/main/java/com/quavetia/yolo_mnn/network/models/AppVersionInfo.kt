package com.quavetia.yolo_mnn.network.models

import com.google.gson.annotations.SerializedName

/**
 * 应用版本信息（用于更新检测）
 */
data class AppVersionInfo(
    @SerializedName("version_name")
    val versionName: String,
    
    @SerializedName("version_code")
    val versionCode: Int,
    
    @SerializedName("download_url")
    val downloadUrl: String,
    
    @SerializedName("changelog")
    val changelog: String?,
    
    @SerializedName("is_force_update")
    val isForceUpdate: Boolean,
    
    @SerializedName("min_supported_version")
    val minSupportedVersion: Int = 0,
    
    @SerializedName("file_size")
    val fileSize: Long?
)
