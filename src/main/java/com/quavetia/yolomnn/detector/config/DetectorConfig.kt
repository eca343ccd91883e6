/*
 * Holds detector settings as an immutable data class in which every parameter has a default, so
 * callers override only what they need. The companion presets and the nested Builder are two more
 * ways to produce the same class. Builder field defaults repeat the constructor defaults, so a
 * change to one must be copied to the other. No values are range-checked here; thresholds, thread
 * counts and sizes pass through as given.
 */
package com.quavetia.yolomnn.detector.config

/**
 * 检测器配置类
 *
 * @property inputWidth 预处理缓冲区宽度（默认736）
 * @property inputHeight 预处理缓冲区高度（默认736）
 * @property confidenceThreshold 置信度阈值（默认0.45）
 * @property nmsThreshold NMS阈值（默认0.3）
 * @property numThreads 线程数（默认4）
 * @property maxDetections 最大检测数量（默认300）
 * @property enableQuantization 是否启用量化（默认false）
 * @property backendType 后端类型（默认CPU）
 */
data class DetectorConfig(
    val inputWidth: Int = 736,
    val inputHeight: Int = 736,
    val confidenceThreshold: Float = 0.45f,
    val nmsThreshold: Float = 0.3f,
    val numThreads: Int = 4,
    val maxDetections: Int = 300,
    val enableQuantization: Boolean = false,
    val backendType: BackendType = BackendType.CPU
) {
    /**
     * Each preset returns a new instance and changes only the fields it names. highPrecision
     * raises confidence from 0.45 to 0.7 and keeps NMS at 0.3. highRecall lowers confidence to
     * 0.25 and raises NMS to 0.45. fast keeps the 736 input size but uses 2 threads and caps
     * detections at 100.
     */
    companion object {
        /**
         * 默认配置（适用于大多数场景）
         */
        @JvmStatic
        fun default(): DetectorConfig = DetectorConfig()

        /**
         * 高精度配置（更高的置信度阈值）
         */
        @JvmStatic
        fun highPrecision(): DetectorConfig = DetectorConfig(
            confidenceThreshold = 0.7f,
            nmsThreshold = 0.3f
        )

        /**
         * 高召回率配置（更低的置信度阈值）
         */
        @JvmStatic
        fun highRecall(): DetectorConfig = DetectorConfig(
            confidenceThreshold = 0.25f,
            nmsThreshold = 0.45f
        )

        /**
         * 快速配置（适合实时应用）
         */
        @JvmStatic
        fun fast(): DetectorConfig = DetectorConfig(
            confidenceThreshold = 0.5f,
            numThreads = 2,
            maxDetections = 100
        )
    }

    /**
     * 构建器模式
     */
    class Builder {
        /**
         * These start equal to the constructor defaults, so Builder().build() equals
         * DetectorConfig() under data class equality.
         */
        private var inputWidth: Int = 736
        private var inputHeight: Int = 736
        private var confidenceThreshold: Float = 0.45f
        private var nmsThreshold: Float = 0.3f
        private var numThreads: Int = 4
        private var maxDetections: Int = 300
        private var enableQuantization: Boolean = false
        private var backendType: BackendType = BackendType.CPU

        /**
         * Each setter returns this same Builder through apply, so calls chain. Setting a field
         * twice keeps the last value.
         */
        fun inputWidth(width: Int) = apply { this.inputWidth = width }
        fun inputHeight(height: Int) = apply { this.inputHeight = height }
        fun confidenceThreshold(threshold: Float) = apply { this.confidenceThreshold = threshold }
        fun nmsThreshold(threshold: Float) = apply { this.nmsThreshold = threshold }
        fun numThreads(threads: Int) = apply { this.numThreads = threads }
        fun maxDetections(max: Int) = apply { this.maxDetections = max }
        fun enableQuantization(enable: Boolean) = apply { this.enableQuantization = enable }
        fun backendType(type: BackendType) = apply { this.backendType = type }

        /**
         * Copies the current field values into a new config. The Builder can be changed and built
         * again without affecting configs it already produced, since every field is a primitive or
         * an enum.
         */
        fun build(): DetectorConfig = DetectorConfig(
            inputWidth = inputWidth,
            inputHeight = inputHeight,
            confidenceThreshold = confidenceThreshold,
            nmsThreshold = nmsThreshold,
            numThreads = numThreads,
            maxDetections = maxDetections,
            enableQuantization = enableQuantization,
            backendType = backendType
        )
    }
}
