/*
 * Collects download results from a flow and raises the completion flag on success; failed results
 * leave the flag unchanged, so it is never reset here.
 */
package com.quavetia.yolo_mnn.ui.screen

import androidx.compose.runtime.MutableState
import com.quavetia.yolo_mnn.service.ModelDownloadService
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadResultCollector(
    private val showDownloadComplete: MutableState<Boolean>
) : FlowCollector<ModelDownloadService.Companion.DownloadResult> {

    override suspend fun emit(value: ModelDownloadService.Companion.DownloadResult) {
        if (value.success) showDownloadComplete.value = true
    }
}
