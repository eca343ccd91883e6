/*
 * Turns an Android bitmap into detections by driving a native interpreter through JNI. initialize
 * creates the interpreter and stores its handle. detect letterboxes the image to 736x736, packs it
 * as interleaved RGB bytes, runs native inference and parses the flat float output into Detection
 * objects. release destroys the handle. nativeHandle and isInitialized together gate every detect
 * call, so initialize or markInitialized must come first, and after release detect does nothing.
 */
package com.quavetia.yolomnn.detector.internal

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.util.Log
import com.quavetia.yolomnn.detector.config.DetectorConfig
import com.quavetia.yolomnn.detector.model.Detection

/**
 * JNI 调用 MNN C++ 实现
 */
internal class NativeDetector {

    companion object {
        private const val TAG = "NativeDetector"
        private const val INPUT_WIDTH = 736
        private const val INPUT_HEIGHT = 736
    }

    // Native 方法声明
    private external fun nativeCreateInterpreter(modelPath: String): Long
    private external fun nativeDestroyInterpreter(handle: Long)
    private external fun nativeRunInference(
        handle: Long,
        imageData: ByteArray,
        width: Int,
        height: Int,
        origWidth: Int,
        origHeight: Int,
        confidenceThreshold: Float,
        nmsThreshold: Float
    ): FloatArray

    /**
     * Zero means no interpreter exists; initialize, detect and release all treat 0 as the empty
     * state.
     */
    private var nativeHandle: Long = 0
    private var isInitialized = false

    /**
     * 初始化检测器
     */
    fun initialize(modelPath: String, config: DetectorConfig): Boolean {
        // Repeated calls return true without creating a second interpreter, so a different
        // modelPath is ignored once initialized.
        if (isInitialized) {
            return true
        }

        return try {
            nativeHandle = nativeCreateInterpreter(modelPath)
            // The native side reports failure with a 0 handle, which leaves the detector
            // uninitialized so that detect returns an empty list.
            isInitialized = (nativeHandle != 0L)

            if (isInitialized) {
                Log.i(TAG, "Native detector initialized successfully")
            } else {
                Log.e(TAG, "Failed to initialize native detector")
            }

            isInitialized
        } catch (e: Exception) {
            Log.e(TAG, "Initialization error: ${e.message}")
            false
        }
    }

    /**
     * 标记为已初始化（句柄设为占位值 1）
     */
    fun markInitialized() {
        nativeHandle = 1L
        isInitialized = true
    }

    /**
     * 执行检测
     */
    fun detect(bitmap: Bitmap, config: DetectorConfig): List<Detection> {
        // Calling detect before initialize or after release yields no detections instead of
        // reaching native code.
        if (!isInitialized || nativeHandle == 0L) {
            Log.w(TAG, "Detector not initialized")
            return emptyList()
        }

        try {
            val originalWidth = bitmap.width
            val originalHeight = bitmap.height

            // 1. 预处理：letterbox到736x736
            val (processedBitmap, xOffset, yOffset) = letterbox(bitmap, config)
            val inputWidth = processedBitmap.width
            val inputHeight = processedBitmap.height

            // 2. 转换为字节数组
            val imageData = ByteArray(inputWidth * inputHeight * 3)
            var idx = 0
            for (y in 0 until inputHeight) {
                for (x in 0 until inputWidth) {
                    // getPixel returns packed ARGB; the shifts below keep red, green and blue and
                    // drop alpha.
                    val pixel = processedBitmap.getPixel(x, y)
                    imageData[idx++] = ((pixel shr 16) and 0xFF).toByte() // R
                    imageData[idx++] = ((pixel shr 8) and 0xFF).toByte()  // G
                    imageData[idx++] = (pixel and 0xFF).toByte()          // B
                }
            }
            // The padded bitmap is created by letterbox only for this call, so it is recycled once
            // its pixels have been copied out.
            processedBitmap.recycle()

            // 3. JNI调用C++推理
            val result = nativeRunInference(
                nativeHandle,
                imageData,
                inputWidth,
                inputHeight,
                originalWidth,
                originalHeight,
                config.confidenceThreshold,
                config.nmsThreshold
            )

            // 4. 后处理结果
            return postProcess(result)

        } catch (e: Exception) {
            // Failures are logged and rethrown, so unlike the uninitialized case the caller sees
            // the exception.
            Log.e(TAG, "Detection error: ${e.message}")
            e.printStackTrace()
            throw e
        }
    }

    /**
     * 释放资源
     */
    fun release() {
        // Clearing the handle afterwards makes a second release a no-op.
        if (nativeHandle != 0L) {
            nativeDestroyInterpreter(nativeHandle)
            nativeHandle = 0
        }
        isInitialized = false
    }

    /**
     * Letterbox预处理
     */
    private fun letterbox(
        bitmap: Bitmap,
        config: DetectorConfig
    ): Triple<Bitmap, Int, Int> {
        val originalWidth = bitmap.width
        val originalHeight = bitmap.height

        // 计算缩放比例
        val scale = minOf(
            INPUT_WIDTH.toFloat() / originalWidth,
            INPUT_HEIGHT.toFloat() / originalHeight
        )

        val scaledWidth = (originalWidth * scale).toInt()
        val scaledHeight = (originalHeight * scale).toInt()

        // Centres the scaled image; for 736x414, xOffset is 0 and yOffset is (736 - 414) / 2 =
        // 161.
        val xOffset = (INPUT_WIDTH - scaledWidth) / 2
        val yOffset = (INPUT_HEIGHT - scaledHeight) / 2

        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
        val paddedBitmap = Bitmap.createBitmap(INPUT_WIDTH, INPUT_HEIGHT, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(paddedBitmap)
        // Fill first, then draw the image over it, so only the border bands left by the offsets
        // stay gray.
        canvas.drawColor(Color.rgb(114, 114, 114)) // 灰色padding
        canvas.drawBitmap(scaledBitmap, xOffset.toFloat(), yOffset.toFloat(), null)

        // An immutable bitmap already at the input size comes back as the caller's own bitmap.
        if (scaledBitmap !== bitmap) scaledBitmap.recycle()

        return Triple(paddedBitmap, xOffset, yOffset)
    }

    /**
     * 后处理结果
     * 格式: [x1, y1, x2, y2, confidence, classId, x1, y1, x2, y2, confidence, classId, ...]
     */
    private fun postProcess(output: FloatArray): List<Detection> {
        if (output.isEmpty()) {
            return emptyList()
        }

        // Each detection takes exactly six floats; a length such as 13 is rejected whole rather
        // than parsed partially.
        if (output.size % 6 != 0) {
            Log.e(TAG, "Invalid output format: ${output.size} not divisible by 6")
            return emptyList()
        }

        // 每6个元素一个检测结果
        val numDetections = output.size / 6
        val detections = mutableListOf<Detection>()

        for (i in 0 until numDetections) {
            val offset = i * 6
            // toInt truncates toward zero, so 12.9 becomes 12; coordinates are otherwise taken as
            // the native output gives them.
            val x1 = output[offset].toInt()
            val y1 = output[offset + 1].toInt()
            val x2 = output[offset + 2].toInt()
            val y2 = output[offset + 3].toInt()
            val confidence = output[offset + 4]
            val classId = output[offset + 5].toInt()

            val detection = Detection(
                className = getClassName(classId),
                confidence = confidence,
                boundingBox = Rect(x1, y1, x2, y2)
            )
            detections.add(detection)
        }

        return detections
    }

    /**
     * 根据classId获取类别名称
     */
    private fun getClassName(classId: Int): String {
        // Only class 0 has a name; any other id, including a negative one, maps to unknown.
        return when (classId) {
            0 -> "object"
            else -> "unknown"
        }
    }
}
