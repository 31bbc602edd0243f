/*
 * Renders the gift line at an index as a lazy-list item inside LazyColumnSpacers, with its
 * position counted across the whole list.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.comiexhibitionhelper.data.model.DiscountTicketGood
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.ui.components.LazyColumnSpacers

class DiscountTicketGoodItem(
    private val items: List<DiscountTicketGood>, private val ticketGoodListState: State<List<TicketGood>>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be below items.size; the caller passes that size as the item count.
        val item = items[index]
        // Discount goods are placed after the ticket goods in the list.
        LazyColumnSpacers(ticketGoodListState.value.size + index) {
            DiscountTicketGoodDetailItem(item)
        }
    }
}
