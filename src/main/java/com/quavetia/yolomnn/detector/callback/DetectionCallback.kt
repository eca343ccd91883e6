package com.quavetia.yolomnn.detector.callback

import com.quavetia.yolomnn.detector.model.DetectionResult

/**
 * 检测回调接口
 */
interface DetectionCallback {
    /**
     * 检测成功
     * @param result 检测结果
     */
    fun onDetectionSuccess(result: DetectionResult)

    /**
     * 检测失败
     * @param error 错误信息
     */
    fun onDetectionError(error: String)

    /**
     * 检测进度更新（可选）
     * @param current 当前进度
     * @param total 总进度
     */
    fun onDetectionProgress(current: Int, total: Int) {}
}
