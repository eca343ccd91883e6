package com.quavetia.yolo_mnn.network.models

import com.google.gson.annotations.SerializedName

/**
 * 设备信息模型
 */
data class DeviceInfo(
    @SerializedName("deviceId")
    val deviceId: String?,
    
    @SerializedName("model")
    val model: String?,
    
    @SerializedName("osVersion")
    val osVersion: String?,
    
    @SerializedName("appVersion")
    val appVersion: String?
)
