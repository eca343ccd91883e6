package com.quavetia.yolo_mnn.network.models

import com.google.gson.annotations.SerializedName

/**
 * 当前使用的检测配置
 */
data class DetectionConfig(
    @SerializedName("confidenceThreshold")
    val confidenceThreshold: Float,
    
    @SerializedName("nmsThreshold")
    val nmsThreshold: Float
)
