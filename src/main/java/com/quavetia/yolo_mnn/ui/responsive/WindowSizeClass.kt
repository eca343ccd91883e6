package com.quavetia.yolo_mnn.ui.responsive

/**
 * Ordered from narrowest to widest; the ranges cover every width without overlap.
 */
enum class WindowSizeClass {
    COMPACT,   // 手机: < 600dp
    MEDIUM,    // 小平板: 600dp - 840dp
    EXPANDED   // 大平板: >= 840dp
}
