/*
 * Decodes the file at full size, with no sampling; null if undecodable.
 */
package com.quavetia.yolo_mnn.ui.screen

import android.graphics.Bitmap

// 加载图片的辅助函数
internal fun loadCompactLegacyDataImage(imagePath: String): Bitmap? {
    return android.graphics.BitmapFactory.decodeFile(imagePath)
}
