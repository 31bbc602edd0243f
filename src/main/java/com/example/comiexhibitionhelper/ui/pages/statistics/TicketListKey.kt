package com.example.comiexhibitionhelper.ui.pages.statistics

import com.example.comiexhibitionhelper.data.model.Ticket

/**
 * Adapts an index-and-item key function to an index-only lookup into items.
 */
private class TicketListKey(
    val key: (index: Int, item: Ticket) -> Any,
    val items: List<Ticket>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
