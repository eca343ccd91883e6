/*
 * Maps an index to the key the lambda returns for that item.
 */
package com.quavetia.yolo_mnn.ui.screen

public class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    public override fun invoke(index: Int): Any = key(items[index])
}
