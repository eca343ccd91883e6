/*
 * Returns null as the content type for every index after looking up that index's item.
 */
package com.quavetia.yolo_mnn.ui.screen

/**
 * 列表项的 contentType 生成器。
 *
 * 使用默认策略：所有数据项都不指定 contentType。
 */
class IndexedContentType<T>(
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
