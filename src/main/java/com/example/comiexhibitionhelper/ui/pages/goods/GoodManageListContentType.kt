/*
 * Supplies a content type for list rows, giving null for every index.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

class GoodManageListContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
