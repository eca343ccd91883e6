/*
 * Reports edited detections when the viewer leaves composition. The Unit-keyed effect is set up
 * only once, and its dispose block passes a copy of the current list to the optional callback only
 * if the modification flag is set.
 */
package com.quavetia.yolo_mnn.ui.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import com.quavetia.yolomnn.detector.model.Detection

@Composable
internal fun FullscreenImageViewerDisposable(
    onDetectionsModified: ((List<Detection>) -> Unit)?,
    hasModifications: MutableState<Boolean>,
    editableDetections: MutableState<List<Detection>>
) {
    DisposableEffect(Unit) {
        onDispose {
            // 如果有修改，调用回调
            if (hasModifications.value) {
                onDetectionsModified?.invoke(editableDetections.value.toList())
            }
        }
    }
}
