/*
 * Maps an index to the content type the lambda returns for that item.
 */
package com.quavetia.yolo_mnn.ui.screen

public class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    public override fun invoke(index: Int): Any? = contentType(items[index])
}
