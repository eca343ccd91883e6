/*
 * Waits 300 ms, then sets iconVisible; cancellation during the wait skips it.
 */
package com.quavetia.yolo_mnn.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun revealEmptyHistoryIcon(iconVisible: MutableState<Boolean>) {
    delay(300)
    iconVisible.value = true
}
