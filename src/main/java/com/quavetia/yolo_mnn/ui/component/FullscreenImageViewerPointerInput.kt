/*
 * Builds a tap handler that edits detection boxes on a zoomed, panned bitmap. Each tap is mapped
 * back through the animated offset and scale, then to bitmap pixels. A tap on an existing box
 * removes that box, and a tap elsewhere adds an average-sized box centred on the point. Every edit
 * replaces the shared detections state and sets the modification flag that the dispose effect
 * reads.
 */
package com.quavetia.yolo_mnn.ui.component

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.quavetia.yolomnn.detector.model.Detection
import kotlin.math.max
import kotlin.math.min

@Composable
internal fun FullscreenImageViewerPointerInput(
    bitmap: Bitmap,
    currentAnimatedOffsetX: State<Float>,
    currentAnimatedScale: State<Float>,
    currentAnimatedOffsetY: State<Float>,
    editableDetections: MutableState<List<Detection>>,
    hasModifications: MutableState<Boolean>,
): Modifier {
    // Keyed on Unit, the handler is not restarted on recomposition; it reads offsets, scale and
    // detections through State at tap time, so it still sees current values.
    return Modifier.pointerInput(Unit) {
        detectTapGestures(
            onTap = { tapOffset ->
                val displayInfo = calculateDisplayInfo(size.width, size.height, bitmap)

                // 将Canvas上的点击坐标转换为原图坐标
                // 1. 逆向变换：屏幕坐标 -> 图像坐标
                val centerX = size.width / 2f
                val centerY = size.height / 2f

                val unscaledX = (tapOffset.x - centerX - currentAnimatedOffsetX.value) / currentAnimatedScale.value + centerX
                val unscaledY = (tapOffset.y - centerY - currentAnimatedOffsetY.value) / currentAnimatedScale.value + centerY

                // 2. 转换到图像坐标系统
                val (imageX, imageY) = canvasToImageCoords(
                    unscaledX,
                    unscaledY,
                    displayInfo
                )

                // 检查点击是否在图像范围内
                if (imageX < 0 || imageX > bitmap.width || imageY < 0 || imageY > bitmap.height) {
                    // Taps on the bitmap edge count as inside, because only coordinates below zero
                    // or beyond the bitmap size are rejected.
                    return@detectTapGestures
                }

                // 查找点击位置是否有检测框
                val detectionIndex = findDetectionAtPoint(
                    imageX,
                    imageY,
                    editableDetections.value
                )

                if (detectionIndex != null) {
                    // 删除现有检测框
                    val updatedList = editableDetections.value.toMutableList()
                    updatedList.removeAt(detectionIndex)
                    // A new list is assigned, not the old one mutated, so the MutableState sees a
                    // change and triggers recomposition.
                    editableDetections.value = updatedList
                    hasModifications.value = true
                } else {
                    // 添加新检测框
                    var (avgWidth, avgHeight) = calculateAverageBoxSize(
                        editableDetections.value,
                        bitmap.width,
                        bitmap.height
                    )

                    // Half sizes centre the new box on the tapped pixel.
                    val halfWidth = avgWidth / 2
                    val halfHeight = avgHeight / 2

                    // Clamping trims a box near an edge instead of shifting it. At imageX 10 with
                    // halfWidth 25, left becomes 0 and right 35, so the box is only 35 wide.
                    val left = max(0f, imageX - halfWidth)
                    val top = max(0f, imageY - halfHeight)
                    val right = min(bitmap.width.toFloat(), imageX + halfWidth)
                    val bottom = min(bitmap.height.toFloat(), imageY + halfHeight)

                    // 获取类别名称
                    val className = editableDetections.value.firstOrNull()?.className ?: "implant"

                    // 创建新的检测结果
                    val newDetection = Detection(
                        className = className,
                        confidence = 1.0f,
                        boundingBox = Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
                    )

                    // 添加到列表
                    val updatedList = editableDetections.value.toMutableList()
                    // The added box uses the first detection's class name, or "implant" when the
                    // list is empty, with confidence 1.0 and edges truncated to whole pixels.
                    updatedList.add(newDetection)
                    editableDetections.value = updatedList
                    hasModifications.value = true
                }
            }
        )
    }
}
