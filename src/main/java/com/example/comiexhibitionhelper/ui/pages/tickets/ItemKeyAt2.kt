package com.example.comiexhibitionhelper.ui.pages.tickets

class ItemKeyAt2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Returns the key of the item at index i; an index outside items throws.
     */
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
