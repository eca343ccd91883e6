/*
 * Records where and at what size a bitmap is drawn on a canvas, plus its pixel size.
 */
package com.quavetia.yolo_mnn.ui.component

import androidx.compose.ui.geometry.Offset

internal data class DisplayInfo(
    val offset: Offset,
    val displayWidth: Float,
    val displayHeight: Float,
    val imageWidth: Float,
    val imageHeight: Float
)
