package com.quavetia.yolo_mnn.network.models

import com.google.gson.annotations.SerializedName

/**
 * 归一化边界框（0.0-1.0，相对于上传图片的宽高）
 */
data class NormalizedBox(
    @SerializedName("left")
    val left: Float,
    @SerializedName("top")
    val top: Float,
    @SerializedName("right")
    val right: Float,
    @SerializedName("bottom")
    val bottom: Float
)
