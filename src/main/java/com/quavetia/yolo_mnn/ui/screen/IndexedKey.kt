package com.quavetia.yolo_mnn.ui.screen

/**
 * 列表项的 key 生成器。
 *
 * 按下标取出对应数据项，并交给调用方提供的 key 函数计算 key。
 */
class IndexedKey<T>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Fails with IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
