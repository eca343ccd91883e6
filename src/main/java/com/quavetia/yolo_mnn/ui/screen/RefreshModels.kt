/*
 * Sets the loading flag and fetches models from the server. It then either replaces the list or
 * shows a short toast with the exception message, and finally clears the flag.
 */
package com.quavetia.yolo_mnn.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.quavetia.yolo_mnn.manager.ModelManager
import com.quavetia.yolo_mnn.network.models.ModelInfo

internal suspend fun refreshModels(
    modelManager: ModelManager,
    isLoading: MutableState<Boolean>,
    models: MutableState<List<ModelInfo>>,
    context: Context
) {
    isLoading.value = true
    val result = modelManager.getModelsFromServer()
    // On failure the old list stays.
    result.fold(
        onSuccess = { modelList -> models.value = modelList },
        onFailure = { exception -> Toast.makeText(context, "刷新失败: ${exception.message}", Toast.LENGTH_SHORT).show() }
    )
    isLoading.value = false
}
