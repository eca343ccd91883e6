package com.quavetia.yolo_mnn.network.models

import com.google.gson.annotations.SerializedName

/**
 * 采集信息模型
 */
data class CaptureInfo(
    @SerializedName("captureMode")
    val captureMode: String, // 采集模式
    
    @SerializedName("timestamp")
    val timestamp: Long, // 时间戳
    
    @SerializedName("originalWidth")
    val originalWidth: Int, // 原图宽度
    
    @SerializedName("originalHeight")
    val originalHeight: Int, // 原图高度
    
    @SerializedName("uploadedWidth")
    val uploadedWidth: Int, // 实际上传图片宽度
    
    @SerializedName("uploadedHeight")
    val uploadedHeight: Int, // 实际上传图片高度
    
    @SerializedName("imageSizeBytes")
    val imageSizeBytes: Int, // 图片大小（字节）
    
    @SerializedName("processTimeMs")
    val processTimeMs: Long?, // 处理时间（毫秒）
)
