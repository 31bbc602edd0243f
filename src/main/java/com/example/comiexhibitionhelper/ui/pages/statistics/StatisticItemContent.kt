/*
 * Builds one statistics card for the good at a given index, first counting how many of that good
 * the computed tickets cover. Regular ticket goods count only if their ticket id is in
 * computedTicketList. Discount ticket goods count from every listed ticket whose entry matches the
 * good's id. Both totals go to StatisticCardContent inside a themed card.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.comiexhibitionhelper.data.model.DiscountTicketGood
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.service.smartTheme

class StatisticItemContent(private val items: List<Good>, val computedTicketList: List<Ticket>) {
   @Composable
   operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
      // The index must be within the bounds of items, or an IndexOutOfBoundsException is thrown.
      val item = items[index]

      //valid good number from ticket
      val goodNumber = item
         .ticketGoods?.filter { ticketGood: TicketGood ->
            computedTicketList.any {
               // For example, ticket goods with numbers 2 and 3, where only the first ticket is
               // listed, give 2; a null ticketGoods gives 0.
               it.id == ticketGood.ticketId
            }
         }
         ?.fold(0) { acc, it -> acc + it.number } ?: 0

      //valid good number from discount ticket
      val discountGoodNumber = computedTicketList
         .flatMap { it.discountTicketGoods?.filter { discountTicketGood: DiscountTicketGood -> discountTicketGood.goodId == item.id } ?: listOf() }
         .fold(0) { acc, it -> acc + it.number }

      Card(
         modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 6.dp),
         shape = RoundedCornerShape(4.dp),
         colors = CardDefaults.cardColors(
            containerColor = smartTheme(
               MaterialTheme.colorScheme.surface,
               Color.White
            ),
         ),
         elevation = CardDefaults.cardElevation(
            defaultElevation = 6.dp
         ),
         border = null
      ) {
         StatisticCardContent(item, discountGoodNumber, goodNumber)
      }
   }
}
