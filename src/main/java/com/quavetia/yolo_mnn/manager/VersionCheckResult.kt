package com.quavetia.yolo_mnn.manager

import com.quavetia.yolo_mnn.network.models.AppVersionInfo

/**
 * 版本检查结果
 */
sealed class VersionCheckResult {
    /** 版本检查失败（网络错误等） */
    object CheckFailed : VersionCheckResult()

    /** 当前已是最新版本 */
    object UpToDate : VersionCheckResult()

    /** 有可选更新 */
    data class OptionalUpdate(val info: AppVersionInfo) : VersionCheckResult()

    /** 强制更新 */
    data class ForceUpdate(val info: AppVersionInfo) : VersionCheckResult()
}
