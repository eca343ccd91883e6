/*
 * Decides whether a newer model exists by comparing the stored current model id with the highest
 * id in the server list. A larger id counts as newer. Server errors, an empty list and any
 * exception all become CheckFailed.
 */
package com.quavetia.yolo_mnn.manager

import android.content.Context
import android.util.Log

class ModelCheckManager(context: Context) {

    private val modelManager = ModelManager(context)

    companion object {
        private const val TAG = "ModelCheckManager"
    }

    suspend fun checkModelVersion(): ModelCheckResult {
        return try {
            val currentModelId = modelManager.getCurrentModelId()
            // 0 is the default getCurrentModelId returns when no model was ever selected.
            if (currentModelId == 0L) return ModelCheckResult.NoModel

            val modelsResult = modelManager.getModelsFromServer()
            if (modelsResult.isFailure) {
                val error = modelsResult.exceptionOrNull()?.message
                Log.w(TAG, "获取模型列表失败: $error")
                return ModelCheckResult.CheckFailed
            }

            // An empty server list has no maximum and is treated as a failed check.
            val latestModel = modelsResult.getOrThrow().maxByOrNull { it.id }
                ?: return ModelCheckResult.CheckFailed

            // An equal or lower server id counts as UpToDate.
            if (latestModel.id > currentModelId) {
                ModelCheckResult.NewVersionAvailable(latestModel)
            } else {
                ModelCheckResult.UpToDate
            }
        } catch (e: Exception) {
            Log.e(TAG, "模型版本检查异常", e)
            ModelCheckResult.CheckFailed
        }
    }
}
