package com.quavetia.yolo_mnn.ui.screen

// Default key/content-type factory for lazy items: always null.
public class ItemsNullKey : (Any?) -> Nothing? {
    /**
     * Returning null lets the list fall back to its default key or content type for every item.
     */
    public override fun invoke(item: Any?): Nothing? = null
}
