/*
 * Renders one lazy-list row by looking up the model at the index and drawing a ModelCard for it.
 * The card is active when its id equals the current model id. One progress state serves every row,
 * so only the row whose id matches it is marked downloading.
 */
package com.quavetia.yolo_mnn.ui.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.quavetia.yolo_mnn.manager.ModelManager
import com.quavetia.yolo_mnn.network.models.ModelInfo
import com.quavetia.yolo_mnn.service.ModelDownloadService

public class ModelItemContent(
    private val items: List<ModelInfo>,
    private val modelManager: ModelManager,
    private val context: Context,
    private val currentModelId: MutableState<Long>,
    private val downloadProgress: State<ModelDownloadService.Companion.DownloadProgress?>
) {
    @Composable
    public operator fun invoke(scope: LazyItemScope, index: Int) {
        val model = items.get(index)
        // Progress falls back to 0 when nothing is downloading, and a tap starts the download
        // service for this model.
        ModelCard(
            model = model,
            isActive = model.id == currentModelId.value,
            isDownloading = downloadProgress.value?.modelId == model.id,
            downloadProgress = downloadProgress.value?.progress ?: 0
        ) { modelManager.startDownloadService(context, model.id) }
    }
}
