package com.example.comiexhibitionhelper.ui.pages.goods

// Maps a list index to the key of the item at that position
class GoodManageListItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBounds when index is outside items; the key is computed per call.
     */
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
