package com.quavetia.yolo_mnn.viewmodel

/**
 * 对比结果数据类
 */
data class ComparisonResult(
    val firstCount: Int,
    val secondCount: Int,
    val difference: Int,
    val differenceRatio: Float,
    val isConsistent: Boolean,
    val message: String
)
