/*
 * Builds a statistics screen from two view-model flows: the ticket list from Statistics and the
 * goods list from GoodsModel. StatisticContent filters the tickets with the predicate from
 * useStatisticsFilter, then uses that one filtered list for both the header card and every
 * per-good card. The header shows the summed ticket totals and, only when positive, the summed
 * reductions. Below it, a lazy list draws one card per good through StatisticItemContent.
 * StatisticCardContent draws one card's body from counts its caller has already worked out, so it
 * reads no tickets itself.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import coil.compose.AsyncImage

import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.data.static_.StaticColors
import com.example.comiexhibitionhelper.service.priceFormatNumber
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.AnimateText
import com.example.comiexhibitionhelper.ui.components.RoundIcon

import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.ChevronDown
import compose.icons.fontawesomeicons.solid.ChevronUp
import compose.icons.fontawesomeicons.solid.Coins
import compose.icons.fontawesomeicons.solid.Gift
import compose.icons.fontawesomeicons.solid.TicketAlt

/**
 * The screen has no parameters and reads all of its data from view models, so it recomposes
 * whenever either flow emits or the filter changes.
 */
@Composable
fun StatisticContent() {
    // collectAsState turns the flow into Compose state, so each new ticket list re-runs the
    // filtering and both sums below.
    val ticketList by viewModel<Statistics>().ticketList.collectAsState()
    val goodList by viewModel<GoodsModel>().goodList.collectAsState()
    // The returned value is used directly as the predicate of List.filter, so it must accept a
    // single ticket and return a Boolean.
    val filter = useStatisticsFilter()
    // The filter runs again on every recomposition. The header and every card read this same
    // filtered list, so their figures always come from the same subset of tickets.
    val filteredTickets = ticketList.filter(filter)

    Column {
        Card(
            modifier = Modifier
                .padding(top = 12.dp),
            shape = RoundedCornerShape(4.dp),
            colors = CardDefaults.cardColors(
                containerColor = smartTheme(MaterialTheme.colorScheme.surface, Color.White)
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = 6.dp
            )
        ) {
            Column(
                modifier = Modifier
                    .padding(12.dp)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RoundIcon(
                        FontAwesomeIcons.Solid.Coins,
                        colorBefore = StaticColors.PriceHighlight.value,
                        size = 18.dp,
                        padding = 6.dp
                    )
                    Text(
                        "总销售额: ",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier
                            .padding(start = 6.dp)
                    )
                    Column {
                        // The sum adds the stored total of each ticket, whatever reductions it
                        // carries. With tickets of 30 and 45 it shows 75. An empty filtered list
                        // sums to zero.
                        val totalSales = filteredTickets.sumOf { it.total }
                        AnimateText(
                            priceFormatNumber(totalSales),
                            color = StaticColors.PriceHighlight.value,
                            fontSize = 6.em,
                            fontWeight = FontWeight.Bold
                        )
                        // A ticket with a null reductionPrice counts as 0.0. For example,
                        // reductions of 5.0, null and 3.0 add up to 8.0.
                        val totalReduction = filteredTickets.sumOf { it.reductionPrice ?: 0.0 }

                        // The reduction line only appears when the summed reduction is above zero,
                        // so a zero or empty result leaves just the sales figure.
                        if (totalReduction > 0) {
                            Text(
                                "满减优惠: ${priceFormatNumber(totalReduction)}",
                                color = Color(0xFFE65100),
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier
                                    .padding(top = 4.dp)
                            )
                        }
                    }
                }
            }
        }
        // LazyColumn only composes the cards that are on screen. The key built from each good's id
        // lets Compose keep a card's state attached to the same good when the list changes.
        LazyColumn(modifier = Modifier
            .padding(top = 6.dp)
            .fillMaxWidth()) {
            // There is one card for every good in the goods list, not only goods that sold. A good
            // that appears on no filtered ticket shows a count of 0 and an amount of 0.
            // StatisticItemContent draws the card of each good and counts its quantities over the
            // filtered tickets; StatisticCardContent below is the card's body.
            items(
                count = goodList.size,
                key = StatisticItemKey({ it.id }, goodList),
                contentType = StatisticItemContentType(StatisticItemContentTypeDefault, goodList),
                itemContent = { index -> StatisticItemContent(goodList, filteredTickets)(this, index) }
            )
        }
    }
}

/**
 * The function takes its counts as parameters: goodNumber is units sold and discountGoodNumber is
 * units given away. The caller must work both out from the same filtered tickets as the header.
 */
@Composable
fun StatisticCardContent(item: Good, discountGoodNumber: Int, goodNumber: Int) {
    // This flag picks the chevron in the title row. It starts false, which shows the down chevron,
    // and nothing in this function sets it.
    val isExpanded = mutableStateOf(false)
    // Units of this good sold across the filtered tickets
    val totalSalesCount = goodNumber
    // The amount is the unit count times the good's own price, not a share of the ticket totals.
    // For example, 3 units at 25 gives 75. This figure and the header total are worked out in
    // different ways, so the card amounts need not add up to the header.
    val totalSalesAmount = totalSalesCount * item.price
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(6.dp)
    ) {
        // The good's image is shown cropped to a 100dp square with rounded corners.
        AsyncImage(
            model = item.img,
            contentDescription = null,
            modifier = Modifier
                .size(100.dp)
                .clip(RoundedCornerShape(8.dp))
        )
        // This column is 160dp tall, so the title row sits at the top and the
        // weighted stats column below takes whatever height is left.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .padding(start = 4.dp)
        ) {
            // SpaceBetween places the name at the left edge and the chevron at the right edge of
            // the title row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(4.dp, 0.dp, 4.dp, 0.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The name is held to one line and ends in an ellipsis, so a long name cannot push
                // the chevron out of the row or make the title taller.
                Text(
                    item.name.toString(),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The icon is fixed at 14dp whichever chevron is chosen, so switching between them
                // does not change the row's layout.
                Icon(
                    imageVector = if (isExpanded.value) {
                        FontAwesomeIcons.Solid.ChevronUp
                    } else {
                        FontAwesomeIcons.Solid.ChevronDown
                    },
                    contentDescription = "count",
                    modifier = Modifier
                        .size(14.dp)
                )
            }
            // The weight makes this column fill the height left under the title
            // row, which keeps the stat rows inside the fixed 160dp card body.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(4.dp)
            ) {
                // In each stat row, SpaceBetween puts the icon and value on the left and the text
                // label on the right.
                Row(
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier
                        .fillMaxWidth()
                ) {
                    Row {
                        Icon(
                            FontAwesomeIcons.Solid.TicketAlt,
                            contentDescription = null,
                            modifier = Modifier
                                .size(16.dp)
                        )
                        // This is the unit count summed over this good's ticket
                        // entries on the filtered tickets.
                        Text(
                            "$totalSalesCount",
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.W700,
                            lineHeight = 16.sp,
                            modifier = Modifier.padding(start = 2.dp)
                        )
                    }
                    // This label names the unit count on the left, which is the goodNumber passed
                    // in.
                    Text("销售数量")
                }
                // The 2dp spacers keep the three stat rows slightly apart inside the weighted
                // column.
                Spacer(modifier = Modifier.height(2.dp))
                Row(
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier
                        .fillMaxWidth()
                ) {
                    Row {
                        Icon(
                            FontAwesomeIcons.Solid.Coins,
                            contentDescription = null,
                            modifier = Modifier
                                .size(16.dp)
                        )
                        // The price is formatted the same way as the header total, so the card
                        // amounts and the overall sum look alike.
                        Text(
                            priceFormatNumber(totalSalesAmount).toString(),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.W700,
                            color = StaticColors.PriceHighlight.value,
                            lineHeight = 16.sp,
                            modifier = Modifier.padding(start = 2.dp)
                        )
                    }
                    // This label names the amount on the left, which is worked out from the good's
                    // price and not from the ticket totals.
                    Text("总销售额")
                }
                Spacer(modifier = Modifier.height(2.dp))
                Row(
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier
                        .fillMaxWidth()
                ) {
                    // The gift row shows discountGoodNumber, which is kept apart from the sold
                    // count. Given-away units are neither added to the sales quantity nor priced
                    // into the amount above.
                    Row {
                        Icon(
                            FontAwesomeIcons.Solid.Gift,
                            contentDescription = null,
                            modifier = Modifier
                                .size(16.dp)
                        )
                        // Units of this good given away by the filtered tickets.
                        Text(
                            "$discountGoodNumber",
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.W700,
                            lineHeight = 16.sp,
                            modifier = Modifier.padding(start = 2.dp)
                        )
                    }
                    // This label names the count of units given away, which is the
                    // discountGoodNumber parameter.
                    Text("满赠数量")
                }
            }
        }
    }
}
