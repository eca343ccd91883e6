/*
 * Wraps caller-supplied composable content in entry, exit, pulse, press, shake and counter
 * animations built on Compose's AnimatedVisibility, AnimatedContent and animate*AsState APIs. The
 * caller owns the state (pressed, visible, shake, expanded, target value) and each wrapper only
 * reacts to it. The exception is the list-item and staggered entries, which start themselves on
 * first composition. Several wrappers share tween and spring specs from AnimationSpecs instead of
 * defining their own.
 */
package com.quavetia.yolo_mnn.ui.animation

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.animateIntOffsetAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.repeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandIn
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkOut
import androidx.compose.animation.slideIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOut
import androidx.compose.animation.with
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.delay

/**
 * 列表项进入动画 - 带有交错延迟的渐入上滑效果
 */
@Composable
fun <T> AnimatedListItem(
    index: Int,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The stagger grows by 50 ms per index but is capped at 300 ms, so index 3 waits 150 ms while
    // index 6 and every later item wait 300 ms; without the cap, long lists would keep their lower
    // rows blank for seconds.
    val delay = (index * 50).coerceAtMost(300)

    // Starting hidden and targeting visible makes the enter transition play on first composition.
    val visibleState = remember { MutableTransitionState(false).apply { targetState = true } }

    // Fade and slide share the same delay and duration, so they finish together; the slide starts
    // one third of the item's height below its place, e.g. 30 px for a 90 px item, and there is no
    // exit because the state is only ever set to true.
    AnimatedVisibility(
        visibleState = visibleState,
        modifier = modifier,
        enter = fadeIn(
            animationSpec = tween(300, delayMillis = delay),
        ) + slideInVertically(
            animationSpec = tween(300, delayMillis = delay),
            initialOffsetY = { it / 3 },
        ),
    ) {
        content()
    }
}

/**
 * 展开/收缩卡片动画
 */
@OptIn(ExperimentalAnimationApi::class)
@Composable
fun ExpandableCard(
    expanded: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The transition is keyed on expanded, so each flip crossfades: the incoming content fades in
    // with StandardTween while the outgoing one fades out with FastTween at the same time.
    AnimatedContent(
        targetState = expanded,
        modifier = modifier,
        transitionSpec = {
            fadeIn(animationSpec = AnimationSpecs.StandardTween) with
                    fadeOut(animationSpec = AnimationSpecs.FastTween)
        },
    ) { isExpanded ->
        content()
    }
}

/**
 * 点击反馈动画 - 缩放效果
 */
@Composable
fun ScalePressable(
    pressed: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // A spring restarts from the current value and velocity, so a quick press and release reverses
    // smoothly toward 1f instead of jumping back to 0.95f first.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.95f else 1f,
        animationSpec = AnimationSpecs.SpringSpecHigh,
        label = "scale",
    )

    Box(
        modifier = modifier
            .scale(scale),
    ) {
        content()
    }
}

/**
 * 计数动画值 - 平滑数字更新
 */
@Composable
fun AnimatedCounter(
    targetValue: Int,
    modifier: Modifier = Modifier,
    content: @Composable (Int) -> Unit,
) {
    // Each new target restarts the tween from the value currently shown, and content is recomposed
    // with every intermediate integer, so going from 0 to 100 shows counts that rise fast and slow
    // down near 100 over 800 ms.
    val animatedValue by animateIntAsState(
        targetValue = targetValue,
        animationSpec = tween(
            durationMillis = 800,
            easing = FastOutSlowInEasing,
        ),
        label = "counter",
    )

    content(animatedValue)
}

/**
 * 脉冲动画 - 缩放与透明度循环变化
 */
@Composable
fun PulsingAnimation(
    modifier: Modifier = Modifier,
    content: @Composable (Float) -> Unit,
) {
    // Both values run on one infinite transition with the same 1000 ms tween and reverse mode, so
    // scale (1 to 1.05) and alpha (0.8 to 1) stay in phase, peaking together once per 2 s cycle.
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    val scale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse_scale",
    )

    val alpha by infiniteTransition.animateFloat(
        initialValue = 0.8f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse_alpha",
    )

    Box(
        modifier = modifier
            .alpha(alpha)
            .scale(scale),
    ) {
        // The current alpha is also passed to content so it can react to the pulse phase.
        content(alpha)
    }
}

/**
 * 从某个方向滑入动画
 */
@Composable
fun SlideInFrom(
    direction: SlideDirection,
    visible: Boolean = true,
    delayMillis: Int = 0,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Each direction maps the container size to an off-screen offset on one axis, e.g. LEFT with
    // width 200 gives IntOffset(-200, 0), so the content starts fully outside its own bounds; exit
    // reuses the same lambdas, so it leaves toward the side it came from.
    val (offsetX, offsetY) = when (direction) {
        SlideDirection.LEFT -> Pair(
            { containerWidth: Int -> -containerWidth },
            { _: Int -> 0 },
        )

        SlideDirection.RIGHT -> Pair(
            { containerWidth: Int -> containerWidth },
            { _: Int -> 0 },
        )

        SlideDirection.TOP -> Pair(
            { _: Int -> 0 },
            { containerHeight: Int -> -containerHeight },
        )

        SlideDirection.BOTTOM -> Pair(
            { _: Int -> 0 },
            { containerHeight: Int -> containerHeight },
        )
    }

    // Only the enter is delayed by delayMillis; hiding starts at once with the shared fast specs.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideIn(
            animationSpec = tween(300, delayMillis = delayMillis, easing = FastOutSlowInEasing),
            initialOffset = { size -> IntOffset(offsetX(size.width), offsetY(size.height)) },
        ) + fadeIn(
            animationSpec = tween(300, delayMillis = delayMillis),
        ),
        exit = slideOut(
            animationSpec = AnimationSpecs.FastOffsetTween,
            targetOffset = { size -> IntOffset(offsetX(size.width), offsetY(size.height)) },
        ) + fadeOut(animationSpec = AnimationSpecs.FastTween),
    ) {
        content()
    }
}

/**
 * 创建多个具有不同延迟的项目容器
 */
@Composable
fun StaggeredAnimationContainer(
    itemCount: Int,
    modifier: Modifier = Modifier,
    itemContent: @Composable (index: Int, visible: Boolean) -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each slot keeps its own flag, and LaunchedEffect(Unit) runs once per slot when it enters
        // composition, so index i appears after i*80 ms with no cap, e.g. index 3 at 240 ms, and
        // recompositions never replay it.
        repeat(itemCount) { index ->
            var visible by remember { mutableStateOf(false) }

            // 每项按序号延迟后显示
            LaunchedEffect(Unit) {
                delay(index * 80L)
                visible = true
            }

            AnimatedVisibility(
                visible = visible,
                enter = fadeIn(animationSpec = tween(300)) +
                        slideInVertically(animationSpec = tween(300)) { it / 4 },
            ) {
                itemContent(index, visible)
            }
        }
    }
}

/**
 * 摇动动画
 */
@Composable
fun ShakeAnimation(
    shake: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // In reverse mode, 5 runs of 50 ms go out, back, out, back, out, so after 250 ms the content
    // rests 10 px to the right until shake becomes false, which plays the same pattern back toward
    // zero.
    val offset by animateIntOffsetAsState(
        targetValue = if (shake) IntOffset(10, 0) else IntOffset.Zero,
        animationSpec = repeatable(
            iterations = 5,
            animation = tween(50),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "shake",
    )

    Box(
        modifier = modifier.offset { offset },
    ) {
        content()
    }
}

/**
 * 从中心展开/收缩的显示动画
 */
@Composable
fun CircularReveal(
    visible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // With clip set, only the part inside the growing or shrinking bounds is drawn: reveal expands
    // from the centre over 250 ms while fading in, and hiding shrinks toward the centre in 150 ms.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = expandIn(
            animationSpec = tween(250, easing = FastOutSlowInEasing),
            expandFrom = Alignment.Center,
            clip = true,
        ) + fadeIn(animationSpec = tween(250)),
        exit = shrinkOut(
            animationSpec = tween(150, easing = FastOutSlowInEasing),
            shrinkTowards = Alignment.Center,
            clip = true,
        ) + fadeOut(animationSpec = tween(150)),
    ) {
        content()
    }
}
