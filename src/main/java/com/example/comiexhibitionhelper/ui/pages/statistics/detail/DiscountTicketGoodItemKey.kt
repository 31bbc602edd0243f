/*
 * Builds the lazy-list key for the gift line at an index by passing the index and that line to
 * key.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics.detail

import com.example.comiexhibitionhelper.data.model.DiscountTicketGood

class DiscountTicketGoodItemKey(
    private val key: (Int, DiscountTicketGood) -> Any,
    private val items: List<DiscountTicketGood>
) : (Int) -> Any {
    override operator fun invoke(index: Int) = key(index, items[index])
}
