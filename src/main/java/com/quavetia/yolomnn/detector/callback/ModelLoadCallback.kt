package com.quavetia.yolomnn.detector.callback

/**
 * 模型加载回调接口
 */
interface ModelLoadCallback {
    /**
     * 加载成功
     * @param modelPath 模型路径
     */
    fun onLoadSuccess(modelPath: String)

    /**
     * 加载失败
     * @param error 错误信息
     */
    fun onLoadError(error: String)
}
