/*
 * Turns a content-type function over items into one over indexes, using items[index].
 */
package com.example.comiexhibitionhelper.ui.components

class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
