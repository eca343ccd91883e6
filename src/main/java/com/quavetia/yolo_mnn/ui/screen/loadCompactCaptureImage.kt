/*
 * Decodes the capture file at full resolution, giving null when undecodable.
 */
package com.quavetia.yolo_mnn.ui.screen

import android.graphics.Bitmap

internal fun loadCompactCaptureImage(imagePath: String): Bitmap? {
    return android.graphics.BitmapFactory.decodeFile(imagePath)
}
