package com.quavetia.yolo_mnn.ui.screen

import com.quavetia.yolo_mnn.entity.Capture
import com.quavetia.yolo_mnn.entity.DetectionRecord
import kotlin.Pair

// 保存操作的结果
data class SaveResult(
    val recordId: Long,
    val record: DetectionRecord,
    val captures: List<Pair<Capture, DetectionRecordData>>
)
