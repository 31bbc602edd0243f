/*
 * Shows the ticket cart in a modal bottom sheet: a header with the amount due and, when a
 * reduction applies, the original sum and the reduction, then a scrolling list of paid lines
 * followed by free gift lines. CartBottomSheet reads everything from the shared TicketsModel flows
 * and hands each list to a small holder class whose invoke draws one row by index. Each paid row
 * works out how many more units stock allows and lets the user change its count by swiping or
 * through a dialog. Every change goes back through TicketsModel, whose flows then recompose the
 * sheet; gift rows only display.
 */
package com.example.comiexhibitionhelper.ui.pages.tickets

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.DiscountTicketGood
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.data.static_.StaticColors
import com.example.comiexhibitionhelper.service.calculateStorage
import com.example.comiexhibitionhelper.service.priceFormat
import com.example.comiexhibitionhelper.service.priceFormatNumber
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.AnimateText
import com.example.comiexhibitionhelper.ui.components.GoodImage
import com.example.comiexhibitionhelper.ui.components.QuantityEditDialog
import com.example.comiexhibitionhelper.ui.components.RoundIcon
import com.example.comiexhibitionhelper.ui.components.SwipeableQuantityAdjuster
import com.example.comiexhibitionhelper.ui.pages.statistics.detail.getCalculateStock
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Coins
import compose.icons.fontawesomeicons.solid.Gift
import compose.icons.fontawesomeicons.solid.ShoppingCart
import compose.icons.fontawesomeicons.solid.Warehouse
import compose.icons.fontawesomeicons.solid.YenSign
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.State

/**
 * The sheet closes only through onDismiss, which ModalBottomSheet calls when the user dismisses
 * it; edits made inside the sheet keep it open.
 */
@Composable
fun CartBottomSheet(
    onDismiss: () -> Unit
) {
    // viewModel() with no key returns the TicketsModel scoped to the nearest ViewModelStoreOwner,
    // so the sheet edits the same cart as any other composable under that owner.
    val ticketsModel: TicketsModel = viewModel()
    // Each collectAsState subscription recomposes the sheet when its flow emits, so the header
    // totals follow every change the rows send to the model.
    val ticketGoods by ticketsModel.ticketGoodList.collectAsState()
    val discountTicketGoods by ticketsModel.discountTicketGoods.collectAsState()
    val reductionPrice by ticketsModel.reductionPrice.collectAsState()
    val stockCacheMap by ticketsModel.stockCacheMap.collectAsState()
    val tempStockMap by ticketsModel.tempStockMap.collectAsState()
    // The holder is given the State objects rather than the values read above, so each row reads
    // the current maps when it is drawn. Both holders are rebuilt on every recomposition with the
    // latest lists.
    val cartItemContent = CartBottomSheetItemContent(ticketGoods, ticketsModel, ticketsModel.stockCacheMap.collectAsState(), ticketsModel.tempStockMap.collectAsState())
    val discountCartItemContent = DiscountCartItemContent(discountTicketGoods)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        containerColor = smartTheme(MaterialTheme.colorScheme.surface, Color.White)
    ) {
        // The column fills the sheet width, and the list inside takes the remaining height through
        // weight(1f), so the header stays put while the rows scroll.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            // 标题和总价
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        FontAwesomeIcons.Solid.ShoppingCart,
                        "购物车",
                        modifier = Modifier
                            .size(24.dp)
                            .padding(end = 8.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Text("购物车", style = MaterialTheme.typography.titleLarge)
                }
                // originalPrice sums count times unit price over the paid lines only, and gifts
                // are left out. Two lines of 2 × 15 and 1 × 20 give 50. currentPrice comes from
                // finalTotal on the model, so the reduction is applied there, not here.
                Column(
                    horizontalAlignment = Alignment.End
                ) {
                    // 原价
                    val originalPrice = ticketGoods.sumOf { it.number * it.good.price }
                    // 如果有优惠，显示实付，否则显示总价
                    val currentPrice = ticketsModel.finalTotal
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The label switches to 实付 only for a reduction above zero. A null or zero
                        // reduction shows 总价, and finalTotal then appears alone. The !! is needed
                        // because a property read through a by-delegate can't be smart-cast after
                        // the null check.
                        Text(
                            text = if (reductionPrice != null && reductionPrice!! > 0) "实付:" else "总价:",
                            modifier = Modifier.padding(end = 4.dp),
                            style = MaterialTheme.typography.bodyLarge
                        )
                        // The total is formatted before it reaches AnimateText and is drawn in the
                        // price highlight colour, bold at 20sp.
                        AnimateText(
                            priceFormatNumber(currentPrice),
                            StaticColors.PriceHighlight.value,
                            20.sp,
                            FontWeight.Bold
                        )
                    }
                    // The breakdown uses the same test as the label, so it appears exactly when
                    // the label reads 实付. With an original of 50 and a reduction of 8, it reads 原价
                    // ¥50 and 优惠 -¥8, as priceFormatNumber renders those numbers.
                    if (reductionPrice != null && reductionPrice!! > 0) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "原价: ¥${priceFormatNumber(originalPrice)}",
                                color = Color.Gray,
                                fontSize = 14.sp
                            )
                            // The minus sign and currency mark are written here; priceFormatNumber
                            // supplies only the number.
                            Text(
                                text = " 优惠: -¥${priceFormatNumber(reductionPrice!!)}",
                                modifier = Modifier.padding(start = 8.dp),
                                color = Color.Red,
                                fontSize = 14.sp
                            )
                        }
                    }
                }
            }

            // 购物车内容
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // 普通门票商品
                // A tap on a line's card adds one more of it; the quantity dialog's delete action
                // removes the line.
                items(ticketGoods.size) { index ->
                    cartItemContent(this, index)
                }

                // 满赠商品
                items(
                    discountTicketGoods.size,
                    key = { discountTicketGoods[it].let { "discount_${it.goodId}_${it.number}" } }) { index ->
                    discountCartItemContent(this, index)
                }
            }
        }
    }
}

/**
 * Draws one paid cart line: a card on the left that a swipe adjusts and a tap sends to onClick,
 * and a count panel on the right that opens the quantity dialog. Both limits come from available,
 * which is recomputed on each recomposition from the good's stock, the sub-goods in goodsModel and
 * stockCacheMap. The row keeps only a preview count and the dialog flag, and all real changes go
 * to TicketsModel.
 */
@Composable
private fun CartItem(
    ticketGood: TicketGood,
    stockCacheMap: Map<Int, Int>,
    tempStockMap: Map<Int, Int>,
    ticketsModel: TicketsModel,
    onClick: () -> Unit,
    onRemove: () -> Unit
) {
    // GoodsModel supplies goodMap, which resolves a set's sub-good ids to loaded goods.
    val goodsModel = viewModel<GoodsModel>()
    val setIds = ticketGood.good.setIds
    // A null or empty setIds marks a single good. Otherwise setIds is a comma-separated id list,
    // so "4,7" gives ids ["4", "7"].
    val isSingle = setIds.isNullOrEmpty()
    val ids = setIds?.split(",") ?: emptyList()

    // 计算最大可用数量
    val maxAvailable = if (isSingle) {
        // For a single good, the maximum starts from calculateStorage over its own stock and its
        // ticketGoods, with null ticketGoods treated as an empty list.
        calculateStorage(ticketGood.good.stock, ticketGood.good.ticketGoods ?: emptyList())
    } else {
        // 套票商品，取各子商品的最小库存. Each part's stock is worked out from its loaded good, so
        // parts out of view in the goods list still count.
        val stockList = ids.map { idStr ->
            val id = idStr.toInt()
            // Each piece goes through toInt, so a piece that is not a plain integer, such as one
            // with a space, throws NumberFormatException. A sub-id not present in goodMap counts
            // as 0 stock.
            id to (goodsModel.goodMap.value[id]?.let { getCalculateStock(it, calculateStorage(it.stock, it.ticketGoods ?: emptyList()), goodsModel, stockCacheMap) } ?: 0)
        }
        // A set can be sold only as often as its scarcest part allows: parts with 5, 2 and 9 give
        // 2, and one missing part gives 0. The 0 fallback covers an empty list, which split never
        // returns for a non-empty string.
        stockList.minByOrNull { it.second }?.second ?: 0
    }

    // 锁定数量
    val lockedAll = if (isSingle) {
        // lockedAll only chooses the warning colour of the stock figure below; it changes no
        // limit.
        stockCacheMap[ticketGood.good.id] ?: 0
    } else {
        // For a set, only the first sub-good's lock is read, so locks on later parts leave the
        // colour unchanged.
        stockCacheMap[ids[0].toInt()] ?: 0
    }

    // Only single goods subtract the locked quantity (the order's lines and gifts holding the good)
    // and the set cost, as the good's card does. With stock 10, set cost 3 and locked 2 the result
    // is 5. A set keeps its minimum sub-stock as is. Both branches clamp at 0 so the count is never
    // shown negative.
    val available = if (isSingle) {
        // 非套票：减去锁定数量和套票占用数量
        getCalculateStock(ticketGood.good, maxAvailable, goodsModel, stockCacheMap)
    } else {
        (maxAvailable).coerceAtLeast(0)
    }
    // isEnabled gates only the card tap. The count panel on the right stays clickable at zero
    // stock, so the line can still be lowered or deleted.
    val isEnabled = available > 0

    // tempQuantity is the preview count shown in the right panel while a swipe is in progress. It
    // is fed only from the adjuster and from the model's count, and it is never written back to
    // the model by itself.
    val (tempQuantity, setTempQuantity) = remember { mutableStateOf(ticketGood.number) }
    var showEditDialog by remember { mutableStateOf(false) }

    // 当ticketGood.number改变时，更新tempQuantity
    LaunchedEffect(ticketGood.number) {
        // Re-syncing on every change of ticketGood.number drops a stale preview once the model has
        // applied a swipe or dialog result. It also corrects the remembered value when this slot
        // comes to show a line with a different count.
        setTempQuantity(ticketGood.number)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // 左侧：商品信息（更大的宽度）
        Box(
            modifier = Modifier.weight(0.7f)
        ) {
            // A committed count goes through onQuantityChange to the model, while intermediate
            // counts go through onTempQuantityChange and only move the preview. The upper bound
            // adds the line's own count back onto available: with 3 more units free and 2 already
            // in the line, the limit is 5. The lower bound of 1 leaves removing the line to the
            // dialog's delete action.
            SwipeableQuantityAdjuster(
                onQuantityChange = { newQuantity ->
                    // 使用 ticketsModel 更新数量
                    ticketsModel.updateTicketGoodNumber(ticketGood, newQuantity)
                },
                currentQuantity = ticketGood.number, // 显示原本的number
                minQuantity = 1,
                maxQuantity = available + ticketGood.number, // 实际可购买的最大数量
                onTempQuantityChange = { quantity ->
                    // 记录临时数量，但不实际更新数据
                    setTempQuantity(quantity)
                },
                content = { _ ->
                // 商品卡片
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(70.dp)
                        .clickable(enabled = isEnabled, onClick = onClick),
                    shape = RoundedCornerShape(8.dp),
                    color = smartTheme(MaterialTheme.colorScheme.surface, Color.White),
                    shadowElevation = 2.dp,
                ) {
                    // A null or empty img leaves the picture out, and the weighted text column
                    // widens to fill the card.
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 商品图片
                        ticketGood.good.img?.takeIf { it.isNotEmpty() }?.let { img ->
                            GoodImage(
                                path = img,
                                size = 60.dp,
                                cornerRadius = 6.dp,
                                modifier = Modifier.padding(6.dp)
                            )
                        }
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth()
                                .fillMaxHeight()
                                .padding(
                                    start = 6.dp,
                                    end = 6.dp,
                                    bottom = 6.dp,
                                    top = 9.dp
                                ),
                            verticalArrangement = Arrangement.SpaceBetween
                        ) {
                            // 名称
                            Text(
                                ticketGood.good.name,
                                modifier = Modifier.basicMarquee(iterations = Int.MAX_VALUE),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            // 价格行
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The price row takes half the card's text width, with a yen icon
                                // in front of the formatted unit price.
                                Row(
                                    modifier = Modifier.fillMaxWidth(0.5f),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    RoundIcon(FontAwesomeIcons.Solid.YenSign, null, Color(0xFFFF8F79))
                                    Text(
                                        priceFormat(ticketGood.good.price),
                                        modifier = Modifier.padding(start = 4.dp),
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }
                            }
                            // 库存行
                            Row(
                                modifier = Modifier.fillMaxWidth(1f),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                RoundIcon(
                                    FontAwesomeIcons.Solid.Warehouse,
                                    null,
                                    Color(0xFFFF8F79)
                                )
                                Spacer(modifier = Modifier.padding(start = 4.dp))
                                // The stock figure shows available. It is drawn in the error
                                // colour whenever the good, or a set's first part, has any locked
                                // quantity, even while units remain.
                                AnimateText(
                                    available,
                                    color = if (lockedAll > 0) MaterialTheme.colorScheme.error else Color.Unspecified,
                                )
                            }
                        }
                    }
                }
                }
            )
        }

        // 右侧：数量显示，点击打开编辑弹窗
        Surface(
            modifier = Modifier
                .weight(0.3f)
                .height(70.dp)
                .clickable(
                    enabled = true
                ) {
                    // Tapping only flips local state. QuantityEditDialog below is always composed
                    // and shows itself from showDialog. It gets the same upper bound as the swipe,
                    // available plus the current count. Confirming writes the chosen count, delete
                    // removes the whole line, and both close the dialog.
                    showEditDialog = true
                },
            shape = RoundedCornerShape(8.dp),
            color = smartTheme(MaterialTheme.colorScheme.surface, Color.White),
            shadowElevation = 2.dp,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .padding(
                        start = 6.dp,
                        end = 6.dp,
                        bottom = 6.dp,
                        top = 4.dp
                    ),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                // 数量显示
                Text(
                    text = "x $tempQuantity",
                    color = Color(0xFFE46207),
                    fontSize = 16.sp,
                    style = MaterialTheme.typography.titleLarge
                )

                // 价格显示
                Box(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RoundIcon(
                            FontAwesomeIcons.Solid.Coins,
                            null,
                            Color(0xFFE46207),
                        )
                        Spacer(modifier = Modifier.padding(start = 4.dp))
                        // The line total uses the preview count, so it follows a swipe before the
                        // swipe is committed: a unit price of 12 with a preview of 3 shows 36.
                        AnimateText(
                            priceFormatNumber(ticketGood.good.price * (tempQuantity)),
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 14.sp,
                        )
                    }
                }
            }
        }

        // 编辑弹窗
        QuantityEditDialog(
            showDialog = showEditDialog,
            currentQuantity = ticketGood.number,
            maxStock = available + ticketGood.number,
            onDismiss = { showEditDialog = false },
            onConfirm = { quantity ->
                ticketsModel.updateTicketGoodNumber(ticketGood, quantity)
                showEditDialog = false
            },
            onDelete = {
                ticketsModel.removeTicketGood(ticketGood)
                showEditDialog = false
            }
        )
    }
}

/**
 * Draws one free gift line from a DiscountTicketGood: its picture or a gift icon, its name cut to
 * one line with an ellipsis, a gift tag, and 免费 with the count. It takes no model and handles no
 * clicks, so gifts can't be edited from the cart.
 */
@Composable
fun DiscountCartItem(discountGood: DiscountTicketGood) {
    Surface(
        modifier = Modifier
            .fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = Color(0xFFFFF3E0), // 橙色背景表示赠品
        border = BorderStroke(1.dp, Color(0xFFFFB74D).copy(alpha = 0.6f))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.weight(1f)
            ) {
                // 商品图片
                if (!discountGood.good.img.isNullOrEmpty()) {
                    // GoodImage carries its own 8dp end padding, so the text column adds none in
                    // this branch.
                    GoodImage(
                        path = discountGood.good.img,
                        size = 50.dp,
                        cornerRadius = 4.dp,
                        modifier = Modifier.padding(end = 8.dp)
                    )
                }else{
                    // Without a picture, the gift icon takes its place, and the text column below
                    // adds 12dp of start padding to keep the name clear of the icon.
                    RoundIcon(FontAwesomeIcons.Solid.Gift, null, Color(0xFFFF9800
                    ))
                }
                Column(
                    modifier = Modifier
                        .padding(start = if (discountGood.good.img.isNullOrEmpty()) 12.dp else 0.dp)
                        .weight(1f)
                ) {
                    // The name keeps to one line so every gift row has the same height however
                    // long the name is.
                    Text(
                        text = discountGood.good.name,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "满赠商品",
                            color = Color(0xFFE65100),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "免费",
                    color = Color(0xFFE65100),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The count is the gift's own number; no price is shown because the line costs
                // nothing.
                Text(
                    text = " × ${discountGood.number}",
                    modifier = Modifier.padding(start = 8.dp),
                    color = Color(0xFFE65100),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * Binds the cart's paid lines to LazyColumn rows. The list and the model are fixed when the holder
 * is built, while the two maps are read through their State objects each time a row is drawn. A
 * card tap adds one more unit of the same good through addTicketGood.
 */
class CartBottomSheetItemContent(
    private val items: List<TicketGood>,
    private val ticketsViewModel: TicketsModel,
    stockCacheMapState: State<Map<Int, Int>>,
    tempStockMapState: State<Map<Int, Int>>
) {

    /**
     * Delegating to the State means each read returns the latest map and, inside composition,
     * subscribes the reading row to later changes.
     */
    private val stockCacheMap by stockCacheMapState
    private val tempStockMap by tempStockMapState

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i is the LazyColumn item index. It stays within items because the count passed to
        // items() is taken from the same list this holder was built with.
        val ticketGood = items[i]
        CartItem(
            ticketGood = ticketGood,
            stockCacheMap = stockCacheMap,
            tempStockMap = tempStockMap,
            ticketsModel = ticketsViewModel,
            onClick = { ticketsViewModel.addTicketGood(ticketGood.good) },
            onRemove = {
                if (ticketGood.number > 1) ticketsViewModel.updateTicketGoodNumber(
                    ticketGood,
                    ticketGood.number - 1
                ) else ticketsViewModel.removeTicketGood(ticketGood)
            }
        )
    }
}

/**
 * Binds gift lines the same way: the list is captured when the holder is built, and each row is
 * drawn by index, with no state and no callbacks.
 */
class DiscountCartItemContent(private val items: List<DiscountTicketGood>) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val good = items[i]
        DiscountCartItem(good)
    }
}
