/*
 * Holds image preprocessing options with per-channel mean and std arrays in RGB order. Because
 * arrays in a data class compare by reference, equals and hashCode are written by hand to compare
 * array contents. The default uses zero mean with std 255, while the imagenet preset uses values
 * on a 0 to 1 scale.
 */
package com.quavetia.yolomnn.detector.config

/**
 * 图像预处理配置类
 *
 * @property normalize 是否进行归一化
 * @property mean 均值数组（RGB顺序）
 * @property std 标准差数组（RGB顺序）
 * @property letterbox 是否保持宽高比（letterbox模式）
 * @property fillColor 填充颜色（R, G, B，值为0-255）
 */
data class PreprocessConfig(
    val normalize: Boolean = true,
    val mean: FloatArray = floatArrayOf(0f, 0f, 0f),      // RGB均值
    val std: FloatArray = floatArrayOf(255f, 255f, 255f), // RGB标准差
    val letterbox: Boolean = true,
    val fillColor: Triple<Int, Int, Int> = Triple(114, 114, 114)
) {
    /**
     * Two configs built from separate arrays with equal contents count as equal. The javaClass
     * check rejects null and objects of any other class.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PreprocessConfig

        if (normalize != other.normalize) return false
        if (letterbox != other.letterbox) return false
        if (!mean.contentEquals(other.mean)) return false
        if (!std.contentEquals(other.std)) return false
        if (fillColor != other.fillColor) return false

        return true
    }

    /**
     * Hashes the same five fields that equals compares, using content hashes for the arrays, so
     * equal configs always hash alike. A new field must be added here and in equals.
     */
    override fun hashCode(): Int {
        var result = normalize.hashCode()
        result = 31 * result + mean.contentHashCode()
        result = 31 * result + std.contentHashCode()
        result = 31 * result + letterbox.hashCode()
        result = 31 * result + fillColor.hashCode()
        return result
    }

    /**
     * floatArrayOf builds fresh arrays on each call, so instances returned by separate calls never
     * share arrays.
     */
    companion object {
        /**
         * 默认配置
         */
        @JvmStatic
        fun default(): PreprocessConfig = PreprocessConfig()

        /**
         * ImageNet预处理配置
         */
        @JvmStatic
        fun imagenet(): PreprocessConfig = PreprocessConfig(
            normalize = true,
            mean = floatArrayOf(0.485f, 0.456f, 0.406f),
            std = floatArrayOf(0.229f, 0.224f, 0.225f),
            letterbox = true
        )
    }
}
