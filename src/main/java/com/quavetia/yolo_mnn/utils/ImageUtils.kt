/*
 * Loads, shrinks, saves and thumbnails bitmaps. Every resize goes through compressForUpload, which
 * scales both sides by one factor so the aspect ratio holds, and never enlarges an image. Loading
 * decodes from a content Uri and caps the longest side at 1920. Thumbnails cap it at 256, and
 * saving writes JPEG.
 */
package com.quavetia.yolo_mnn.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileOutputStream

/**
 * 图片工具：加载、压缩、保存和缩略图
 */
object ImageUtils {
    private const val TAG = "ImageUtils"

    /** 压缩后图片的最大边长 */
    private const val MAX_IMAGE_SIZE = 1920

    /** 缩略图的最大边长 */
    private const val THUMBNAIL_SIZE = 256

    /**
     * 从 Uri 加载图片并压缩，无法读取时返回 null
     */
    fun loadAndCompressImage(context: Context, uri: Uri): Bitmap? {
        return try {
            // A null stream or an undecodable image gives null without scaling. use closes the
            // stream before the bitmap is resized.
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?.let { compressImage(it) }
        } catch (e: Exception) {
            // Only exceptions are caught; the message is logged and the caller gets null, the same
            // as for an unreadable image.
            Log.e(TAG, "加载图片失败: ${e.message}")
            null
        }
    }

    /**
     * 压缩图片，使最长边不超过 MAX_IMAGE_SIZE
     */
    fun compressImage(bitmap: Bitmap): Bitmap = compressForUpload(bitmap, MAX_IMAGE_SIZE).first

    /**
     * 以 JPEG 格式保存图片
     */
    fun saveBitmapToFile(bitmap: Bitmap, file: File, quality: Int = 90) {
        // The file is overwritten, and use closes the stream even when compress throws. JPEG
        // quality runs from 0 to 100.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    }

    /**
     * 创建缩略图（最长边不超过 THUMBNAIL_SIZE）
     */
    fun createThumbnail(bitmap: Bitmap): Bitmap = compressForUpload(bitmap, THUMBNAIL_SIZE).first

    /**
     * 缩放图片使最长边不超过 maxSize，返回缩放后的图片和缩放比例（不放大）
     */
    fun compressForUpload(bitmap: Bitmap, maxSize: Int): Pair<Bitmap, Float> {
        // Example: 4000×3000 with maxSize 1920 gives scale 0.48 and a 1920×1440 result. Images
        // already within the limit return the same Bitmap object with scale 1.
        val scale = minOf(1f, maxSize.toFloat() / maxOf(bitmap.width, bitmap.height))
        if (scale >= 1f) return bitmap to 1f
        // maxOf(1, ...) keeps very thin images valid: 10000×3 scaled to 256 gives a height of
        // 0.0768, which would truncate to 0, so it becomes 1.
        val width = maxOf(1, (bitmap.width * scale).toInt())
        val height = maxOf(1, (bitmap.height * scale).toInt())
        // true turns on filtering, for a smoother downscale.
        return Bitmap.createScaledBitmap(bitmap, width, height, true) to scale
    }
}
