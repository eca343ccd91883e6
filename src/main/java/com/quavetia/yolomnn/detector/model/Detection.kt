/*
 * Holds one detection as a class name, a confidence and an integer pixel box. It derives
 * normalized coordinates, centre, area and aspect ratio from that box, and fromNormalizedBox
 * converts normalized coordinates back to pixels.
 */
package com.quavetia.yolomnn.detector.model

import android.graphics.Rect
import android.graphics.RectF

/**
 * 单个检测结果
 */
data class Detection(
    /**
     * 类别名称
     */
    val className: String,

    /**
     * 置信度 (0.0-1.0)
     */
    val confidence: Float,

    /**
     * 边界框（像素坐标）
     */
    val boundingBox: Rect
) {
    /**
     * 获取归一化坐标
     */
    fun toNormalizedBox(imageWidth: Int, imageHeight: Int): RectF {
        // Float division keeps fractions; a zero image dimension yields infinite or NaN values
        // rather than an exception.
        return RectF(
            boundingBox.left / imageWidth.toFloat(),
            boundingBox.top / imageHeight.toFloat(),
            boundingBox.right / imageWidth.toFloat(),
            boundingBox.bottom / imageHeight.toFloat()
        )
    }

    /**
     * 获取中心点坐标
     */
    fun getCenter(): Pair<Float, Float> {
        // Dividing by 2f avoids integer truncation: left 3 and right 8 give a centre of 5.5.
        val centerX = (boundingBox.left + boundingBox.right) / 2f
        val centerY = (boundingBox.top + boundingBox.bottom) / 2f
        return centerX to centerY
    }

    /**
     * 获取边界框面积
     */
    fun getArea(): Int {
        // No clamping is applied; a box with right below left has a negative width, which carries
        // into the product.
        return (boundingBox.right - boundingBox.left) * (boundingBox.bottom - boundingBox.top)
    }

    /**
     * 获取宽高比
     */
    fun getAspectRatio(): Float {
        val width = (boundingBox.right - boundingBox.left).toFloat()
        val height = (boundingBox.bottom - boundingBox.top).toFloat()
        // A zero or negative height returns 0 instead of dividing.
        return if (height > 0) width / height else 0f
    }

    companion object {
        /**
         * 从归一化坐标创建
         */
        fun fromNormalizedBox(
            className: String,
            confidence: Float,
            normalizedBox: RectF,
            imageWidth: Int,
            imageHeight: Int
        ): Detection {
            // toInt truncates, so 0.5 over a 641-pixel width gives 320, and a round trip through
            // toNormalizedBox may not reproduce the exact fractions.
            val left = (normalizedBox.left * imageWidth).toInt()
            val top = (normalizedBox.top * imageHeight).toInt()
            val right = (normalizedBox.right * imageWidth).toInt()
            val bottom = (normalizedBox.bottom * imageHeight).toInt()

            return Detection(
                className = className,
                confidence = confidence,
                boundingBox = Rect(left, top, right, bottom)
            )
        }
    }
}
