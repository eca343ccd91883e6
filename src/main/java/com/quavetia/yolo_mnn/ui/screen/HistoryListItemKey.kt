/*
 * Builds a lazy-list key lambda that maps each row index to its record's id, which must be unique
 * because Compose rejects duplicate keys.
 */
package com.quavetia.yolo_mnn.ui.screen

import com.quavetia.yolo_mnn.dao.RecordWithCaptures

internal fun historyListItemKey(items: List<RecordWithCaptures>): (Int) -> Any {
    return HistoryListItemKey({ _, item -> item.record.id }, items)
}

private class HistoryListItemKey(
    private val key: (Int, RecordWithCaptures) -> Any,
    private val items: List<RecordWithCaptures>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
