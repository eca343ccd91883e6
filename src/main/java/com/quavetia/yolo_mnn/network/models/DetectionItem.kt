package com.quavetia.yolo_mnn.network.models

import com.google.gson.annotations.SerializedName

/**
 * 检测项模型
 */
data class DetectionItem(
    @SerializedName("className")
    val className: String,
    
    @SerializedName("confidence")
    val confidence: Float,
    
    @SerializedName("boundingBox")
    val boundingBox: NormalizedBox // 使用归一化坐标，适用于任何尺寸的原图
)
