package com.example.comiexhibitionhelper.ui.pages.tickets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.comiexhibitionhelper.data.model.DiscountTicketGood

class DiscountCartItemContent(private val items: List<DiscountTicketGood>) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun LazyItemScope.invoke(i: Int) {
        // i must lie within items; the lazy list supplies it.
        val good = items[i]
        DiscountCartItem(good)
    }
}
