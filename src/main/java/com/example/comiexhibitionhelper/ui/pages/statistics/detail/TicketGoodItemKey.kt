/*
 * Builds the lazy-list key for the ticket line at an index from the index and that line.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics.detail

import com.example.comiexhibitionhelper.data.model.TicketGood

class TicketGoodItemKey(
    private val key: (Int, TicketGood) -> Any,
    private val items: List<TicketGood>
) : (Int) -> Any {
    override operator fun invoke(index: Int) = key(index, items[index])
}
