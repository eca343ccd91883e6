/*
 * Enumerates the selectable model families, plus a CUSTOM option.
 */
package com.quavetia.yolomnn.detector.config

/**
 * 模型类型枚举
 */
enum class ModelType {
    YOLO_V5,
    YOLO_V8,
    YOLO_V11,
    CUSTOM
}
