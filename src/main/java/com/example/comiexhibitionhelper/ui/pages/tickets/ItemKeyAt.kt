package com.example.comiexhibitionhelper.ui.pages.tickets

/**
 * Returns the key of the item at index i; an index outside items throws.
 */
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
