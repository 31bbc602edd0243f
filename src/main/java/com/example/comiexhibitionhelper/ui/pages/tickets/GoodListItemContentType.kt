package com.example.comiexhibitionhelper.ui.pages.tickets

class GoodListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Reads items at the given index, so index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
