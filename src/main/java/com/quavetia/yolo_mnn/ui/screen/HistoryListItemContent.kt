/*
 * Draws one history row by passing the record at index to HistoryListItem. A delete tap writes two
 * states, the chosen record and a true showDeleteDialog flag, which the caller reads.
 */
package com.quavetia.yolo_mnn.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quavetia.yolo_mnn.dao.RecordWithCaptures

/**
 * LazyColumn content helper.
 */
@Composable
internal fun HistoryListItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<RecordWithCaptures>,
    onRecordClick: (RecordWithCaptures) -> Unit,
    recordToDelete: MutableState<RecordWithCaptures?>,
    showDeleteDialog: MutableState<Boolean>
) {
    val record = items[index]
    // remember has no keys, so the lambda built on first composition is reused and keeps writing
    // to the state objects passed then.
    val onDelete: (RecordWithCaptures) -> Unit = remember {
        { r ->
            recordToDelete.value = r
            showDeleteDialog.value = true
        }
    }

    HistoryListItem(
        record = record,
        onRecordClick = onRecordClick,
        onDeleteClick = onDelete,
        index = index
    )
}
