/*
 * Outcomes of checkModelVersion. Only NewVersionAvailable carries data, the newest ModelInfo.
 */
package com.quavetia.yolo_mnn.manager

import com.quavetia.yolo_mnn.network.models.ModelInfo

sealed class ModelCheckResult {
    object NoModel : ModelCheckResult()
    object UpToDate : ModelCheckResult()
    data class NewVersionAvailable(val modelInfo: ModelInfo) : ModelCheckResult()
    object CheckFailed : ModelCheckResult()
}
