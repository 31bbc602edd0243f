package com.example.comiexhibitionhelper.ui.pages.tickets

// Assigns no content type to any item
object GoodListNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, whatever its type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
