/*
 * Decodes the original image file whole; null when it cannot decode.
 */
package com.quavetia.yolo_mnn.ui.screen

import android.graphics.Bitmap

// 加载原图的函数
internal fun loadCompactOriginalImage(imagePath: String): Bitmap? {
    return android.graphics.BitmapFactory.decodeFile(imagePath)
}
