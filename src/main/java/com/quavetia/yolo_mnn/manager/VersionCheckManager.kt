/*
 * Asks the backend for the latest app version, compares its version code with the installed one
 * and turns the outcome into a VersionCheckResult. checkVersion fetches the server info through
 * ApiService, reads the local code through DeviceManager, then picks a result through ordered
 * checks. A failed Result or any thrown Exception becomes CheckFailed instead of reaching the
 * caller.
 */
package com.quavetia.yolo_mnn.manager

import android.content.Context
import android.util.Log
import com.quavetia.yolo_mnn.network.ApiService

/**
 * APP 版本检查管理器
 *
 * 获取后端最新版本，对比本地版本号。
 */
class VersionCheckManager(private val context: Context) {

    companion object {
        private const val TAG = "VersionCheckManager"
    }

    private val apiService = ApiService(context)
    private val deviceManager = DeviceManager(context)

    /**
     * 检查版本更新
     *
     * @return VersionCheckResult 密封类，表示版本检查结果
     */
    suspend fun checkVersion(): VersionCheckResult {
        // The try covers both the network call and the local version lookup, so an exception from
        // either is logged and mapped to CheckFailed.
        return try {
            val result = apiService.getLatestVersion()
            if (result.isFailure) {
                Log.w(TAG, "版本检查失败: ${result.exceptionOrNull()?.message}")
                return VersionCheckResult.CheckFailed
            }

            val versionInfo = result.getOrThrow()
            val localVersionCode = deviceManager.getAppVersionCode()

            Log.d(
                TAG,
                "本地版本: $localVersionCode, 服务端版本: ${versionInfo.versionCode}"
            )

            // Branch order matters: being up to date wins over every force rule. For example,
            // local 5, server 7, minimum 6 gives ForceUpdate; local 7, server 7 with the force
            // flag set gives UpToDate. A minimum of 0 or less skips the minimum check.
            when {
                // 本地版本已是最新
                versionInfo.versionCode <= localVersionCode -> {
                    VersionCheckResult.UpToDate
                }
                // 当前版本低于最低支持版本 → 强制更新
                versionInfo.minSupportedVersion > 0 &&
                        localVersionCode < versionInfo.minSupportedVersion -> {
                    VersionCheckResult.ForceUpdate(versionInfo)
                }
                // 服务端标记为强制更新
                versionInfo.isForceUpdate -> {
                    VersionCheckResult.ForceUpdate(versionInfo)
                }
                // 可选更新
                else -> {
                    VersionCheckResult.OptionalUpdate(versionInfo)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "版本检查异常", e)
            VersionCheckResult.CheckFailed
        }
    }
}
