package com.example.comiexhibitionhelper.ui.pages.tickets

class GoodListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Reads items at the given index, so index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
