package com.example.comiexhibitionhelper.ui.pages.tickets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.data.model.TicketsModel

class GoodListItemContent(
    private val items: List<Any?>,
    private val layout: String,
    private val ticketsViewModel: TicketsModel,
    private val ticketGoodListDelegate: State<List<TicketGood>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry in items is expected to be a Good; any other value fails the cast at
        // runtime.
        val item = items[index] as Good

        // A missing ticket entry gives null, which GoodListItem receives as no ticket for this
        // good.
        val ticketGood = ticketGoodListDelegate.value.find {
            it.goodId == item.id
        }

        // Keyed on the model and item, so the same lambda instance is reused until either changes.
        val onChange: () -> Unit = remember(ticketsViewModel, item) {
            { ticketsViewModel.lastModifyGoodId = item.id }
        }
        val addTicketGood: (Good) -> Unit = remember(ticketsViewModel) {
            { ticketsViewModel.addTicketGood(it) }
        }
        // Decrements the ticket count, removing the entry once it would drop below one
        val removeTicketGood: (Good) -> Unit = remember(ticketGood, ticketsViewModel) {
            {
                // With no ticket entry for this good, removing does nothing.
                if (ticketGood != null) {
                    // A count of 2 becomes 1; a count of 1 removes the entry instead of reaching
                    // 0.
                    if (ticketGood.number > 1) {
                        ticketsViewModel.updateTicketGoodNumber(ticketGood, ticketGood.number - 1)
                    } else {
                        ticketsViewModel.removeTicketGood(ticketGood)
                    }
                }
            }
        }

        GoodListItem(
            item,
            layout,
            ticketGood,
            onChange,
            addTicketGood,
            removeTicketGood,
        )
    }
}
