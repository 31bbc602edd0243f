package com.example.comiexhibitionhelper.ui.pages.statistics

import com.example.comiexhibitionhelper.data.model.Ticket

private class TicketListContentType(
    val items: List<Ticket>,
) : (Int) -> Any? {
    // Items share no content type; the lookup only checks the index.
    override operator fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index before returning null.
        items[index]
        return null
    }
}
