/*
 * Supplies a lazy-list contentType lambda that gives every row null, after reading items[index],
 * which throws for an out-of-range index.
 */
package com.quavetia.yolo_mnn.ui.screen

import com.quavetia.yolo_mnn.dao.RecordWithCaptures

internal fun historyListItemContentType(items: List<RecordWithCaptures>): (Int) -> Any? {
    return HistoryListItemContentType(items)
}

private class HistoryListItemContentType(
    private val items: List<RecordWithCaptures>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
