/*
 * Renders the ticket line at an index as a lazy-list item inside LazyColumnSpacers; its position
 * is the index itself, because ticket lines come first.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.ui.components.LazyColumnSpacers

class TicketGoodItem(
    private val items: List<TicketGood>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        LazyColumnSpacers(index) { StatisticsDetailListItem(item) }
    }
}
