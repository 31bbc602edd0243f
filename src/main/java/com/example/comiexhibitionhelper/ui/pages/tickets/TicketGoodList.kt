/*
 * Shows the current ticket's goods as a scrollable list, with free-gift rows after them, and lets
 * the user change quantities. All state lives in the TicketsModel that every composable here gets
 * from viewModel(): the goods list, the gift list, the last-modified id, the stock cache, the list
 * scroll state and the visibility state. A tap lowers a row's quantity. A long press opens
 * TicketsActionSheet, which edits or removes the row through the model. Closing the sheet records
 * the good as last modified; that highlights its row and makes TicketGoodList scroll it into view.
 */
package com.example.comiexhibitionhelper.ui.pages.tickets

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.comiexhibitionhelper.data.model.DiscountTicketGood
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.service.calculateStorage
import com.example.comiexhibitionhelper.service.priceFormat
import com.example.comiexhibitionhelper.service.priceFormatNumber
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.AnimateText
import com.example.comiexhibitionhelper.ui.components.RoundIcon
import com.example.comiexhibitionhelper.ui.components.SwipeToX
import com.example.comiexhibitionhelper.ui.components.TicketGoodEditor
import com.example.comiexhibitionhelper.ui.pages.statistics.detail.getCalculateStock
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Coins
import compose.icons.fontawesomeicons.solid.Gift

/**
 * Opens a TicketGoodEditor for one line, capped at the stock this line can still reach, and
 * applies the result to the shared TicketsModel.
 */
@Composable
fun TicketsActionSheet(
    close: ()->Unit,
    ticketGood: TicketGood,
    remove: ()->Unit = {}
) {
    // viewModel() gives back the instance scoped to the nearest ViewModelStoreOwner, so this sheet
    // reads the same model state as the list rows under that owner.
    val model: TicketsModel = viewModel()
    val goodsModel: GoodsModel = viewModel()

    // A good whose ticketGoods is null passes an empty list, so calculateStorage always gets a
    // list.
    val calculateStorage = calculateStorage(ticketGood.good.stock, ticketGood.good.ticketGoods ?: listOf())
    // Collected as state, so the sheet recomposes and maxCount is recomputed whenever
    // stockCacheMap emits.
    val held by model.stockCacheMap.collectAsState()
    // the free stock, less what the order holds, plus this line's own quantity
    val stock = getCalculateStock(ticketGood.good, calculateStorage, goodsModel, held) + ticketGood.number

    // The lambdas are positional: confirm with the new number, remove, then dismiss. For example,
    // if getCalculateStock gives 3 and this line already holds 2, the editor allows up to 5.
    TicketGoodEditor(
        { number ->
            // Goods in a set share stock: the model moves every id in setIds by the change too.
            model.updateTicketGoodNumber(ticketGood, number)
            // close is the caller's lambda. From TicketGoodListItem it also records this good as
            // last modified, which highlights the row and makes the list scroll to it.
            close()
        },
        {
            // remove runs first, then the sheet closes; removing the line takes its number off the
            // stock cache (of a set's parts too).
            remove()
            close()
        },
        close,
        initialCount = ticketGood.number,
        maxCount = stock
    )
}

/**
 * One swipeable row per ticket line: a tap decrements, a long press opens the action sheet, and a
 * swipe removes the line.
 */
@Composable
fun TicketGoodListItem(ticketGood: TicketGood) {
    val model: TicketsModel = viewModel()
    var showActionSheet by remember { mutableStateOf(false) }
    val currModifyId by model.lastModifyTicketGoodId.collectAsState()
    // select stays false while no id is recorded. When select is true, the row uses the primary
    // content color and draws a 4dp tinted shadow; otherwise that shadow modifier has 0dp
    // elevation and only the Surface's own 3dp shadow shows.
    val select = currModifyId != null && currModifyId == ticketGood.goodId

    // 去除编辑菜单按钮 滑动菜单替代之
    val remove:()->Unit = { model.removeTicketGood(ticketGood) }
    // The sheet's remove calls the removeItem that SwipeToX passes into its content, not
    // model.removeTicketGood directly, so removal from the sheet goes through the same swipe
    // handler.
    SwipeToX(remove) {
            removeItem ->
        Surface(
            shape = RoundedCornerShape(4.dp),
            color = smartTheme(MaterialTheme.colorScheme.surface, Color.White),
            contentColor = if (select) MaterialTheme.colorScheme.primary
                else smartTheme(Color(0xffe6e1e5), Color.Unspecified),
            tonalElevation = 0.dp,
            shadowElevation = if (select) 4.dp else 3.dp,
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = if (select) 4.dp else 0.dp,
                    shape = RoundedCornerShape(if (select) 4.dp else 0.dp),
                    ambientColor = Color(
                        0,
                        184,
                        211
                    ),
                    spotColor = Color(83, 109, 254)
                )
                .combinedClickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = LocalIndication.current,
                    onClick = {
                              var num = ticketGood.number - 1
                              if (num <= 0) {
                                  // A tap lowers the quantity by one but stops at 1: 3 becomes 2,
                                  // and 1 stays 1. A line leaves the list only by swipe or from
                                  // the sheet.
                                  num = 1
                              }
                              model.updateTicketGoodNumber(ticketGood, num)
                    },
                    onLongClick = {
                        showActionSheet = true
                    }
                )
        ) {
            Column(
                modifier = Modifier.padding(6.dp)
            ) {
                // With unbounded iterations, a name wider than the row keeps scrolling for as long
                // as it is shown.
                Text(text = ticketGood.good.name, modifier = Modifier.basicMarquee(iterations = Int.MAX_VALUE))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RoundIcon(
                        icon = FontAwesomeIcons.Solid.Coins,
                        colorBefore = Color(0xffE46207)
                    )

                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.basicMarquee(iterations = Int.MAX_VALUE)
                    ) {
                        Text(text = priceFormat(ticketGood.good.price), modifier = Modifier.padding(start = 4.dp))
                        Text(text = " x ")
                        // AnimateText is keyed on the number, so each tap or edit animates the
                        // quantity change.
                        AnimateText(targetState = ticketGood.number, color = Color(0xffE46207))
                        Text(text = " = ")
                        // The line total is price times number. With price 12 and number 3, it
                        // shows 36 in the form priceFormatNumber gives.
                        AnimateText(targetState = priceFormatNumber(ticketGood.good.price * ticketGood.number))
                    }
                }
            }
        }

        // close records the good before hiding the sheet, on every path, even after a removal. In
        // that case TicketGoodList finds no row with that id and falls back to index 0.
        if (showActionSheet) {
            TicketsActionSheet(
                close = {
                    model.setLastModifyGoodId(ticketGood.goodId)
                    showActionSheet = false
                },
                ticketGood = ticketGood,
                remove = { removeItem() }
            )
        }
    }
}

/**
 * Lists the plain ticket lines and then the gift lines, and keeps the last-modified line in view
 * after each change.
 */
@Composable
fun TicketGoodList(widthFraction: Float = 1f) {
    val model: TicketsModel = viewModel()
    // The scroll state belongs to the model, so scroll position lasts as long as the model, not
    // just this composition.
    val lazyListState = remember { model.ticketGoodListState }
    val ticketGoodList by model.ticketGoodList.collectAsState()
    val discountTicketGoods by model.discountTicketGoods.collectAsState()
    val lastModifyId by model.lastModifyTicketGoodId.collectAsState()
    // A transition state used both to drive AnimatedVisibility and to tell whether the list is
    // currently shown.
    val animVisibleState = remember { model.animVisibleState }
    
    // With an empty list there is nothing to scroll to, so no effect is launched.
    if (ticketGoodList.isNotEmpty()) {
        // The key is the matching item itself, or null when none matches. The effect restarts
        // whenever that value compares unequal to the previous one, such as a different good being
        // modified.
        LaunchedEffect(ticketGoodList.firstOrNull { it.goodId == lastModifyId }) {
            var currIndex = ticketGoodList.indexOfFirst { it.goodId == lastModifyId }
            if (currIndex < 0) {
                // An id with no row, for example a removed good, scrolls to the top.
                currIndex = 0
            }
            // Scrolling is skipped until the visibility transition reports the list as shown,
            // since layoutInfo is only meaningful once items are laid out.
            if (animVisibleState.currentState) {
                // visibleItemsInfo counts partly visible rows too, so lastVisible can be a row
                // that is cut off at the bottom.
                val lastVisible = lazyListState.firstVisibleItemIndex + lazyListState.layoutInfo.visibleItemsInfo.size - 1
                // A target above the window is scrolled to the top.
                if (currIndex < lazyListState.firstVisibleItemIndex) {
                    lazyListState.animateScrollToItem(currIndex)
                } else if (currIndex > lastVisible) {
                    val info = lazyListState.layoutInfo.visibleItemsInfo
                    // A target below the window is placed second-to-last. With 5 visible rows and
                    // currIndex 7, the new first row is 7 - 5 + 2 = 4, so rows 4..8 show and row 7
                    // sits one above the bottom. The first index is capped at the last plain-line
                    // index.
                    if (currIndex - info.size + 2 > ticketGoodList.lastIndex) {
                        lazyListState.animateScrollToItem(ticketGoodList.lastIndex)
                    } else {
                        lazyListState.animateScrollToItem(currIndex - info.size + 2)
                    }

                } else if (currIndex == lastVisible) {
                    // A non-zero offset means the first row is partly hidden, so the bottom row is
                    // likely cut off as well.
                    if (lazyListState.firstVisibleItemScrollOffset > 0) {
                        if (currIndex - lazyListState.layoutInfo.visibleItemsInfo.size + 2 == ticketGoodList.lastIndex) {
                            // lastIndex + 1 is the position right after the last plain line, which
                            // is the first gift row when there is one.
                            lazyListState.animateScrollToItem(ticketGoodList.lastIndex + 1)
                        } else {
                            lazyListState.animateScrollToItem(currIndex - lazyListState.layoutInfo.visibleItemsInfo.size + 2)
                        }
                    } else {
                        // One row down, like the branch above, so the target stays in view.
                        lazyListState.animateScrollToItem(currIndex - lazyListState.layoutInfo.visibleItemsInfo.size + 2)
                    }
                } else if (currIndex == lazyListState.firstVisibleItemIndex) {
                    // When the target is the first row and is scrolled partly out, scrolling to it
                    // aligns its top. Because the lastVisible check comes first, a single visible
                    // row is handled by that branch instead.
                    if (lazyListState.firstVisibleItemScrollOffset > 0) {
                        lazyListState.animateScrollToItem(currIndex)
                    }
                }
            }
        }
    }
    
    // The list expands and scales in when it appears. No exit is given, so AnimatedVisibility uses
    // its default exit.
    val enterTrans = expandVertically() + scaleIn()
    
    AnimatedVisibility(animVisibleState, enter = enterTrans) {
        // Keys must be unique across both item blocks. Plain lines use goodId, so goodId must not
        // repeat in ticketGoodList. Gift keys add a prefix and the number, so a gift whose number
        // changes gets a new key and is treated as a new item.
        LazyColumn(
            state = lazyListState,
            contentPadding = PaddingValues(horizontal = 5.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier
                .fillMaxWidth(widthFraction)
                .wrapContentHeight()
        ) {
            // 普通商品项目
            items(
                ticketGoodList.size,
                key = ItemKeyAt({ item -> (item as TicketGood).goodId }, ticketGoodList),
                contentType = ItemContentTypeAt(NullItemContentType, ticketGoodList)
            ) { index ->
                TicketGoodListItem(ticketGood = ticketGoodList[index])
            }
            
            // 满赠商品项目
            items(
                discountTicketGoods.size,
                key = DiscountItemKeyAt({ item -> (item as DiscountTicketGood).let { "discount_${it.goodId}_${it.number}" } }, discountTicketGoods),
                contentType = DiscountItemContentTypeAt(NullDiscountItemContentType, discountTicketGoods)
            ) { index ->
                DiscountTicketGoodItem(discountGood = discountTicketGoods[index])
            }
        }
    }
}

/**
 * 满赠商品显示组件
 */
@Composable
fun DiscountTicketGoodItem(discountGood: DiscountTicketGood) {
    // Gift rows are display only, with no click, swipe or selection handling.
    Surface(
        shape = RoundedCornerShape(4.dp),
        color = smartTheme(MaterialTheme.colorScheme.surface, Color.White),
        shadowElevation = 3.dp,
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // 商品信息
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A fixed green gift icon sets these rows apart from the orange coin icon on
                    // plain lines.
                    RoundIcon(
                        icon = FontAwesomeIcons.Solid.Gift,
                        colorBefore = Color(0xFF4CAF50) // 绿色背景
                    )
                    Text(
                        text = discountGood.good.name,
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .basicMarquee()
                    )
                }
                // A fixed label followed by the gift count in the same orange.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "满赠商品",
                        color = Color(0xFFE65100), // 橙色文字
                        fontSize = 12.sp
                    )
                    Text(text = " x ", fontSize = 13.sp)
                    Text(
                        text = discountGood.number.toString(),
                        color = Color(0xFFE65100),
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}

/**
 * Adapts a per-item key function to the index-based (Int) -> Any that LazyListScope.items expects.
 * It looks up items[i] in the list captured at composition, and the matching count passed to items
 * keeps i in range.
 */
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        // The lambda receives Any?, so the caller casts the item to its own type inside the
        // lambda.
        return key(items[i])
    }
}

/**
 * The same adapter as ItemKeyAt, used for the gift block.
 */
class DiscountItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}

/**
 * Index-based content-type adapter for LazyListScope.items. Items with equal content types can
 * reuse each other's compositions.
 */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}

/**
 * The same adapter as ItemContentTypeAt, used for the gift block.
 */
class DiscountItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}

/**
 * Returns null for every item, so all plain lines share one content type, the same as omitting
 * contentType.
 */
object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

/**
 * Returns null for every gift item, so they also share one content type.
 */
object NullDiscountItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
