package com.example.comiexhibitionhelper.ui.pages.tickets

class ItemContentTypeAt2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Returns the content type of item i; the result may be null.
     */
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
