/*
 * On each Unit emission, reloads the current model id and path from the manager, then fetches the
 * model list from the server.
 */
package com.quavetia.yolo_mnn.ui.screen

import androidx.compose.runtime.MutableState
import com.quavetia.yolo_mnn.manager.ModelManager
import com.quavetia.yolo_mnn.network.models.ModelInfo
import kotlinx.coroutines.flow.FlowCollector

internal class ModelListCollector(
    private val modelManager: ModelManager,
    private val currentModelId: MutableState<Long>,
    private val currentModelPath: MutableState<String?>,
    private val models: MutableState<List<ModelInfo>>
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        currentModelId.value = modelManager.getCurrentModelId()
        currentModelPath.value = modelManager.getCurrentModelPath()

        val result = modelManager.getModelsFromServer()
        // A failed fetch keeps the previous list, and no error is reported here.
        if (result.isSuccess) {
            models.value = result.getOrNull()!!
        }
    }
}
