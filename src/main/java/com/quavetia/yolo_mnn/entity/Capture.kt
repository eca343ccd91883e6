package com.quavetia.yolo_mnn.entity

/**
 * 捕获记录实体类
 *
 * 存储单张图片的检测结果与用户修正信息。
 *
 * @property id              记录 ID
 * @property recordId        所属工作流记录 ID
 * @property captureIndex    图片在工作流中的序号
 * @property imagePath       捕获图片路径
 * @property thumbnailPath   缩略图路径
 * @property captureTime     捕获时间戳（毫秒）
 * @property confidenceThreshold 捕获时的置信度阈值
 * @property nmsThreshold    捕获时的 NMS IoU 阈值
 * @property userCorrectedCount 用户修正后的缺陷数量，null 表示未修正
 * @property userNotes        用户对校正结果的补充说明/笔记
 */
data class Capture(
    val id: Long = 0,
    val recordId: Long,
    val captureIndex: Int,
    val imagePath: String,
    val thumbnailPath: String,
    val captureTime: Long = System.currentTimeMillis(),
    val confidenceThreshold: Float = 0.5f,
    val nmsThreshold: Float = 0.3f,
    val userCorrectedCount: Int? = null,
    val userNotes: String? = null,
)
