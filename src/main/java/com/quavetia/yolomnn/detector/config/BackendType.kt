package com.quavetia.yolomnn.detector.config

/**
 * 后端类型枚举
 */
enum class BackendType {
    /**
     * Declaration order fixes ordinal values, so reordering changes any ordinal-based mapping.
     */
    CPU,        // CPU后端（默认）
    GPU,        // GPU后端
    VULKAN,     // Vulkan后端
    NNAPI       // NNAPI后端
}
