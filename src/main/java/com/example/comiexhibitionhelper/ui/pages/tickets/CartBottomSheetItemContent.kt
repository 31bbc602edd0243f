package com.example.comiexhibitionhelper.ui.pages.tickets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.data.model.TicketsModel

class CartBottomSheetItemContent(
    private val items: List<TicketGood>,
    private val ticketsViewModel: TicketsModel,
    stockCacheMapDelegate: State<Map<Int, Int>?>,
    tempStockMapDelegate: State<Map<Int, Int>?>
) : @Composable LazyItemScope.(Int) -> Unit {

    /**
     * Each read goes through State.value, so reading these inside invoke makes the row recompose
     * when either map changes.
     */
    private val stockCacheMapDelegate by stockCacheMapDelegate
    private val tempStockMapDelegate by tempStockMapDelegate

    @Composable
    override fun LazyItemScope.invoke(i: Int) {
        val good = items[i]
        CartItem(
            ticket = good,
            stockCacheMap = stockCacheMapDelegate,
            tempStockMap = tempStockMapDelegate,
            ticketsViewModel = ticketsViewModel,
            incCallable = { ticketsViewModel.addTicketGood(good.good) },
            decCallable = {
                if (good.number > 1) ticketsViewModel.updateTicketGoodNumber(
                    good,
                    good.number - 1
                ) else ticketsViewModel.removeTicketGood(good)
            }
        )
    }
}
