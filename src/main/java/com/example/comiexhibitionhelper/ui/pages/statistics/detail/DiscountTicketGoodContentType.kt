package com.example.comiexhibitionhelper.ui.pages.statistics.detail

import com.example.comiexhibitionhelper.data.model.DiscountTicketGood

/**
 * Index-only content type lookup for the discount goods list.
 */
class DiscountTicketGoodContentType(
    private val items: List<DiscountTicketGood>
) : (Int) -> Any? {
    // No content type is used; the item is still read so a bad index fails here.
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
