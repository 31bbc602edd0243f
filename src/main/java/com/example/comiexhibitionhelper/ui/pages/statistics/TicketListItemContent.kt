package com.example.comiexhibitionhelper.ui.pages.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.ui.components.LazyColumnSpacers

/**
 * Draws one ticket row; LazyColumnSpacers gets the index, presumably to place spacing around the
 * row.
 */
private class TicketListItemContent(
    val items: List<Ticket>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Items must still hold this index, or the lookup throws.
        val item = items[index]
        LazyColumnSpacers(index) {
            TicketListItem(item)
        }
    }
}
