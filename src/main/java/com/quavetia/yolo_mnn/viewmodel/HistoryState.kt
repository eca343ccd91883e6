package com.quavetia.yolo_mnn.viewmodel

import com.quavetia.yolo_mnn.dao.RecordWithCaptures

/**
 * The history screen is always in exactly one of these states; Loaded may carry an empty list.
 */
sealed class HistoryState {
    object Loading : HistoryState()
    data class Loaded(val records: List<RecordWithCaptures>) : HistoryState()
    data class Error(val message: String) : HistoryState()
}
