/*
 * Four slide directions for animations, two horizontal and two vertical.
 */
package com.quavetia.yolo_mnn.ui.animation

/**
 * 动画方向枚举
 */
enum class SlideDirection {
    LEFT,
    RIGHT,
    TOP,
    BOTTOM
}
