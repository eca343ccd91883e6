/*
 * Full-resolution decode of the file at path, or null on failure.
 */
package com.quavetia.yolo_mnn.ui.screen

import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal fun loadCompactOriginalPreview(path: String): Bitmap? {
    return BitmapFactory.decodeFile(path)
}
