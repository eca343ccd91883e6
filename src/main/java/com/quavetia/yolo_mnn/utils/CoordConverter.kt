/*
 * Maps detection boxes measured in the original image's pixels to edges normalized to 0 to 1 on
 * the compressed image that is uploaded. Boxes come back in the same order and number as the
 * detections.
 */
package com.quavetia.yolo_mnn.utils

import com.quavetia.yolo_mnn.network.models.NormalizedBox
import com.quavetia.yolomnn.detector.model.Detection

/**
 * 坐标转换工具
 * 把检测框从原图像素坐标换算到上传图片上，并归一化到 0.0-1.0
 */
object CoordConverter {

    /**
     * 批量转换为上传坐标
     * @return 每个检测一个归一化框，顺序与 detections 相同
     */
    fun convertAllToUploadCoords(
        detections: List<Detection>,
        originalWidth: Int,
        originalHeight: Int,
        compressedWidth: Int,
        compressedHeight: Int
    ): List<NormalizedBox> {
        // Scaling to the compressed image and then dividing by its size cancels out to box /
        // original size. With an original width of 4000, a compressed width of 1920 and left =
        // 1000: 1000 × 0.48 / 1920 = 0.25. The original width and height must not be zero.
        val scaleX = compressedWidth.toFloat() / originalWidth
        val scaleY = compressedHeight.toFloat() / originalHeight
        return detections.map { detection ->
            // 先缩放到上传图片的像素坐标，再除以上传图片的宽高
            val box = detection.boundingBox
            // Each edge is clamped on its own. A right edge at 4100 on a 4000-wide original
            // becomes 1.0, and a negative top becomes 0.
            NormalizedBox(
                left = (box.left * scaleX / compressedWidth).coerceIn(0f, 1f),
                top = (box.top * scaleY / compressedHeight).coerceIn(0f, 1f),
                right = (box.right * scaleX / compressedWidth).coerceIn(0f, 1f),
                bottom = (box.bottom * scaleY / compressedHeight).coerceIn(0f, 1f)
            )
        }
    }
}
