package com.quavetia.yolo_mnn.ui.screen

import android.graphics.Bitmap

/**
 * 一张已确认图片在保存时所需的数据：检测用的图片（生成训练样本）和最终显示的数量（修正值优先）
 */
data class DetectionRecordData(
    val bitmap: Bitmap,
    val count: Int
)
