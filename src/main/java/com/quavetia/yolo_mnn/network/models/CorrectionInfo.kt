package com.quavetia.yolo_mnn.network.models

import com.google.gson.annotations.SerializedName

/**
 * 人工矫正信息模型
 */
data class CorrectionInfo(
    @SerializedName("hasCorrection")
    val hasCorrection: Boolean, // 是否进行了矫正
    
    @SerializedName("correctedCount")
    val correctedCount: Int?, // 如果有矫正，修正后的数量
    
    @SerializedName("userNotes")
    val userNotes: String? // 用户备注
)
