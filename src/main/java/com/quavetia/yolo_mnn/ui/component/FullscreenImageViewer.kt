/*
 * Shows a bitmap fitted and centred in a full-screen dialog with its detection boxes drawn on top.
 * The image can be zoomed by pinch or by buttons and panned by drag. Zoom and pan are stored as
 * target values that animate into a graphics layer. The boxes are drawn through
 * calculateDisplayInfo, so canvasToImageCoords can invert the same fit for taps. The detection
 * list is copied into local state that the canvas, the count header and the correction dialog all
 * read. The helpers below compute the fit and centre, the inverse mapping, a hit test at a point
 * and a default box size.
 */
package com.quavetia.yolo_mnn.ui.component

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quavetia.yolo_mnn.ui.component.ComposableSingletons.FullscreenImageViewerKt
import com.quavetia.yolomnn.detector.model.Detection
import kotlin.math.min

/**
 * 全屏图片查看器
 *
 * 图片按比例居中显示并绘制检测框，支持缩放（按钮与双指）和拖动。传入 [onDetectionsModified] 时进入编辑模式：
 * 单击框删除、空白处添加，关闭时若有修改则回调编辑后的列表。[onRetake]、[onCorrect]、[onConfirm]
 * 分别对应底部的 重拍 / 修正（修正数量对话框）/ 确认无误 按钮，为 null 时不显示。
 */
@Composable
fun FullscreenImageViewer(
    bitmap: Bitmap,
    detections: List<Detection>,
    onDismiss: () -> Unit,
    onDetectionsModified: ((List<Detection>) -> Unit)? = null,
    onRetake: (() -> Unit)? = null,
    onCorrect: ((Int) -> Unit)? = null,
    onConfirm: (() -> Unit)? = null
) {
    // Edit mode depends only on whether a callback was passed, so it cannot change while the
    // viewer is open.
    val isEditMode = onDetectionsModified != null
    // The list is seeded once from detections. Because remember has no key, a different list
    // passed on a later recomposition does not replace it.
    val editableDetections = remember { mutableStateOf(detections) }
    val hasModifications = remember { mutableStateOf(false) }
    // The scale is kept between 1 and 5 by the pinch handler and by both zoom buttons. At 1, the
    // image shows at its fitted size.
    var scale by remember { mutableFloatStateOf(1f) }
    var offsetX by remember { mutableFloatStateOf(0f) }
    var offsetY by remember { mutableFloatStateOf(0f) }
    // The gesture handler and the buttons change only the targets. The graphics layer and the
    // stroke width read the animated values, so they follow with a short lag.
    val animatedScale = animateFloatAsState(scale, label = "viewer_scale")
    val animatedOffsetX = animateFloatAsState(offsetX, label = "viewer_offset_x")
    val animatedOffsetY = animateFloatAsState(offsetY, label = "viewer_offset_y")
    var showCorrectionDialog by remember { mutableStateOf(false) }

    FullscreenImageViewerDisposable(onDetectionsModified, hasModifications, editableDetections)

    // Turning off the platform default width lets the black box fill the whole screen instead of a
    // dialog-sized window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            // 手势在未变换的坐标系中接收，绘制层再做缩放和平移，二者由 PointerInput 中的逆变换对应
            val tapModifier = if (isEditMode) {
                // The tap handler receives the animated values, which are the same ones the
                // graphics layer applies, so its inverse mapping matches what is on screen.
                FullscreenImageViewerPointerInput(
                    bitmap, animatedOffsetX, animatedScale, animatedOffsetY, editableDetections, hasModifications
                )
            } else {
                // The empty Modifier leaves taps unhandled when the viewer is not in edit mode.
                Modifier
            }
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // Zoom multiplies the target scale, then clamps it. For example, 4 × 1.5 =
                        // 6 is held at 5. Pan is added as raw screen pixels, and pinching back to
                        // 1 does not reset the offset.
                        detectTransformGestures { _, pan, zoom, _ ->
                            scale = (scale * zoom).coerceIn(1f, 5f)
                            offsetX += pan.x
                            offsetY += pan.y
                        }
                    }
                    .then(tapModifier)
                    .graphicsLayer(
                        scaleX = animatedScale.value,
                        scaleY = animatedScale.value,
                        translationX = animatedOffsetX.value,
                        translationY = animatedOffsetY.value
                    )
            ) {
                // The width is divided by the current scale so that the layer's scaling cancels it
                // out. At scale 2, a 1 dp stroke is drawn and appears as 2 dp.
                drawBitmapWithBoxes(bitmap, editableDetections.value, 2.dp.toPx() / animatedScale.value)
            }

            Column(modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter)) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.5f))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onDismiss, content = FullscreenImageViewerKt.closeIcon)
                    // The count shows the edited list, so it changes as boxes are removed or added
                    // in edit mode.
                    Text(
                        text = "检测数量: ${editableDetections.value.size}",
                        color = Color.White,
                        fontSize = 16.sp,
                        modifier = Modifier.weight(1f)
                    )
                    // Each press divides the scale by 1.5 and stops at 1. For example, 2.25
                    // becomes 1.5 and keeps the pan, while 1.5 becomes 1 and recentres the image.
                    IconButton(
                        onClick = {
                            scale = (scale / 1.5f).coerceAtLeast(1f)
                            // 缩回原始大小时复位平移
                            if (scale == 1f) {
                                offsetX = 0f
                                offsetY = 0f
                            }
                        },
                        content = FullscreenImageViewerKt.zoomOutIcon
                    )
                    // Each press multiplies the scale by 1.5, capped at 5. For example, 3.375 ×
                    // 1.5 = 5.06, which becomes 5.
                    IconButton(
                        onClick = { scale = (scale * 1.5f).coerceAtMost(5f) },
                        content = FullscreenImageViewerKt.zoomInIcon
                    )
                }
                // The banner is tied to isEditMode, which is fixed for the viewer's lifetime.
                AnimatedVisibility(visible = isEditMode, content = FullscreenImageViewerKt.editModeBannerContent)
            }

            // The bottom bar appears only when at least one of the three actions is supplied. Each
            // button inside it is shown independently.
            if (onRetake != null || onCorrect != null || onConfirm != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .background(Color.Black.copy(alpha = 0.5f))
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (onRetake != null) {
                        TextButton(onClick = onRetake, content = FullscreenImageViewerKt.retakeButtonContent)
                    }
                    if (onCorrect != null) {
                        // Correct does not call onCorrect directly. It opens the count dialog, and
                        // onCorrect is called only from that dialog's confirm button.
                        TextButton(
                            onClick = { showCorrectionDialog = true },
                            content = FullscreenImageViewerKt.correctButtonContent
                        )
                    }
                    if (onConfirm != null) {
                        Button(onClick = onConfirm, content = FullscreenImageViewerKt.confirmButtonContent)
                    }
                }
            }
        }

        // Both conditions are checked, so the dialog cannot open without a callback to receive the
        // count.
        if (showCorrectionDialog && onCorrect != null) {
            // This state lives inside the conditional, so it is discarded when the dialog closes.
            // Each opening therefore starts from the current box count.
            var countText by remember { mutableStateOf(editableDetections.value.size.toString()) }
            AlertDialog(
                onDismissRequest = { showCorrectionDialog = false },
                title = FullscreenImageViewerKt.correctionDialogTitle,
                text = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Empty or unparsable text counts as 0, and the result never goes below 0.
                        // For example, an empty field becomes 0 and 3 becomes 2.
                        IconButton(
                            onClick = {
                                countText = ((countText.toIntOrNull() ?: 0) - 1).coerceAtLeast(0).toString()
                            },
                            content = FullscreenImageViewerKt.decreaseIcon
                        )
                        // Every non-digit character is stripped as it is typed, so a sign or a
                        // decimal point can never be entered.
                        OutlinedTextField(
                            value = countText,
                            onValueChange = { countText = it.filter { c -> c.isDigit() } },
                            label = FullscreenImageViewerKt.countFieldLabel,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.width(120.dp)
                        )
                        // There is no upper limit. Empty text becomes 1, and a digit string too
                        // long for an Int parses to null and also restarts at 1.
                        IconButton(
                            onClick = { countText = ((countText.toIntOrNull() ?: 0) + 1).toString() },
                            content = FullscreenImageViewerKt.increaseIcon
                        )
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            countText.toIntOrNull()?.let { count ->
                                showCorrectionDialog = false
                                // The dialog closes before the callback runs. Empty text, or a
                                // number too large for an Int, leaves the dialog open and does
                                // nothing.
                                onCorrect(count)
                            }
                        },
                        content = FullscreenImageViewerKt.confirmCorrectionButtonContent
                    )
                },
                dismissButton = {
                    TextButton(
                        onClick = { showCorrectionDialog = false },
                        content = FullscreenImageViewerKt.cancelButtonContent
                    )
                }
            )
        }
    }
}

/**
 * 计算图片在画布中按比例适配并居中后的显示位置与尺寸
 */
internal fun calculateDisplayInfo(canvasWidth: Int, canvasHeight: Int, bitmap: Bitmap): DisplayInfo {
    val imageWidth = bitmap.width.toFloat()
    val imageHeight = bitmap.height.toFloat()
    // The smaller of the two axis ratios is used, so the whole image fits with its aspect ratio
    // kept. For example, a 4000×3000 bitmap on a 1080×1920 canvas gets min(0.27, 0.64) = 0.27,
    // shows at 1080×810 and is offset by (0, 555).
    val fitScale = min(canvasWidth / imageWidth, canvasHeight / imageHeight)
    val displayWidth = imageWidth * fitScale
    val displayHeight = imageHeight * fitScale
    return DisplayInfo(
        offset = Offset((canvasWidth - displayWidth) / 2f, (canvasHeight - displayHeight) / 2f),
        displayWidth = displayWidth,
        displayHeight = displayHeight,
        imageWidth = imageWidth,
        imageHeight = imageHeight
    )
}

/**
 * 画布坐标 -> 原图像素坐标
 */
internal fun canvasToImageCoords(canvasX: Float, canvasY: Float, displayInfo: DisplayInfo): Pair<Float, Float> {
    // This inverts the fit by removing the centring offset and then scaling display pixels back to
    // image pixels. In the 4000×3000 example, a tap at (540, 960) maps to (2000, 1500), the
    // centre. Points outside the image are not clamped and can fall below 0 or beyond the image
    // size.
    val imageX = (canvasX - displayInfo.offset.x) * displayInfo.imageWidth / displayInfo.displayWidth
    val imageY = (canvasY - displayInfo.offset.y) * displayInfo.imageHeight / displayInfo.displayHeight
    return imageX to imageY
}

/**
 * 返回包含该点的检测框下标（重叠时取最后绘制、位于最上层的框），没有则返回 null
 */
internal fun findDetectionAtPoint(imageX: Float, imageY: Float, detections: List<Detection>): Int? {
    // The box edges count as inside. The point and the boxes must both be in original image
    // pixels, as canvasToImageCoords returns.
    val index = detections.indexOfLast { detection ->
        val box = detection.boundingBox
        imageX >= box.left && imageX <= box.right && imageY >= box.top && imageY <= box.bottom
    }
    return if (index >= 0) index else null
}

/**
 * 现有检测框的平均宽高；没有检测框时取图片短边的 1/10 作为边长
 */
internal fun calculateAverageBoxSize(detections: List<Detection>, imageWidth: Int, imageHeight: Int): Pair<Float, Float> {
    // An empty list gets a square whose side is one tenth of the shorter image side. For example,
    // 4000×3000 gives 300×300.
    if (detections.isEmpty()) {
        val side = min(imageWidth, imageHeight) / 10f
        return side to side
    }
    // Each box's width() and height() are averaged separately, so the default size follows the
    // typical box shape as well as its area.
    val avgWidth = detections.map { it.boundingBox.width() }.average().toFloat()
    val avgHeight = detections.map { it.boundingBox.height() }.average().toFloat()
    return avgWidth to avgHeight
}

/**
 * Draws [bitmap] fitted and centred with [detections] over it, mapped by [calculateDisplayInfo] as
 * the tap mapping is, so boxes and taps agree.
 */
internal fun DrawScope.drawBitmapWithBoxes(bitmap: Bitmap, detections: List<Detection>, strokeWidth: Float) {
    // The canvas size is truncated to whole pixels before fitting, just as the Int parameters of
    // calculateDisplayInfo require.
    val displayInfo = calculateDisplayInfo(size.width.toInt(), size.height.toInt(), bitmap)
    // One ratio serves both axes because the fit keeps the aspect ratio, so displayWidth /
    // imageWidth equals displayHeight / imageHeight.
    val ratio = displayInfo.displayWidth / displayInfo.imageWidth
    // The image position and size are truncated to whole pixels, while the boxes below use float
    // positions. The two can therefore differ by less than a pixel.
    drawImage(
        image = bitmap.asImageBitmap(),
        dstOffset = IntOffset(displayInfo.offset.x.toInt(), displayInfo.offset.y.toInt()),
        dstSize = IntSize(displayInfo.displayWidth.toInt(), displayInfo.displayHeight.toInt())
    )
    detections.forEach { detection ->
        val box = detection.boundingBox
        // Each box is scaled from image pixels by the ratio and shifted by the centring offset,
        // which matches the placement of the image drawn above.
        drawRect(
            color = Color(0xFF00E676),
            topLeft = Offset(displayInfo.offset.x + box.left * ratio, displayInfo.offset.y + box.top * ratio),
            size = Size(box.width() * ratio, box.height() * ratio),
            style = Stroke(width = strokeWidth)
        )
    }
}
