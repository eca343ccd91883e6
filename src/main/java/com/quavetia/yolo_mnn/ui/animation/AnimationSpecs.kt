package com.quavetia.yolo_mnn.ui.animation

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.IntOffset

/**
 * 动画配置
 */
object AnimationSpecs {
    // 快速动画 (150ms)
    val FastTween = tween<Float>(
        durationMillis = 150,
        delayMillis = 0,
        easing = FastOutSlowInEasing
    )

    // 快速 Offset 动画
    val FastOffsetTween = tween<IntOffset>(
        durationMillis = 150,
        delayMillis = 0,
        easing = FastOutSlowInEasing
    )

    // 标准动画 (250ms)
    val StandardTween = tween<Float>(
        durationMillis = 250,
        delayMillis = 0,
        easing = FastOutSlowInEasing
    )

    // 标准 Offset 动画
    val StandardOffsetTween = tween<IntOffset>(
        durationMillis = 250,
        delayMillis = 0,
        easing = FastOutSlowInEasing
    )

    // 慢速动画 (350ms)
    val SlowTween = tween<Float>(
        durationMillis = 350,
        delayMillis = 0,
        easing = FastOutSlowInEasing
    )

    // 慢速 Offset 动画
    val SlowOffsetTween = tween<IntOffset>(
        durationMillis = 350,
        delayMillis = 0,
        easing = FastOutSlowInEasing
    )

    // 弹簧动画配置
    val SpringSpec = spring<Float>(
        dampingRatio = Spring.DampingRatioMediumBouncy,
        stiffness = Spring.StiffnessLow
    )

    // 高刚度弹簧
    val SpringSpecHigh = spring<Float>(
        dampingRatio = Spring.DampingRatioHighBouncy,
        stiffness = Spring.StiffnessMedium
    )
}
