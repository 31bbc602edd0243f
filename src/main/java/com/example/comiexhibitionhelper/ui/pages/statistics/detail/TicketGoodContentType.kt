package com.example.comiexhibitionhelper.ui.pages.statistics.detail

import com.example.comiexhibitionhelper.data.model.TicketGood

/**
 * Index-only content type lookup for the ticket goods list.
 */
class TicketGoodContentType(
    private val items: List<TicketGood>
): (Int) -> Any? {
    // No content type is used; the item is still read so a bad index fails here.
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
