package com.quavetia.yolomnn.detector.callback

import com.quavetia.yolomnn.detector.model.DetectionResult

/**
 * 简化版回调接口（单个回调）
 */
interface SimpleDetectionCallback {
    /**
     * 结果回调
     * @param success 是否成功
     * @param result 检测结果
     * @param error 错误信息
     */
    fun onComplete(
        success: Boolean,
        result: DetectionResult?,
        error: String?
    )
}
