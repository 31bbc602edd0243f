/*
 * Renders the goods list used when building a ticket and turns taps on goods into ticket lines
 * held by TicketsModel. GoodList gets the goods from GoodsModel, and the ticket lines and selected
 * tags from TicketsModel. It keeps only the goods that carry every selected tag, then hands each
 * row to GoodListItemContent. GoodListItemContent finds the row's ticket line and builds the
 * change, add and decrement callbacks. GoodListItem works out the remaining stock for a single
 * good or a set and, for single goods, writes it back through setTempStock. It then draws either a
 * compact card or the "side" layout, which adds a swipe adjuster, a quantity bar and an edit
 * dialog. GoodListItemKey and GoodListItemContentType adapt per-item functions to the index-based
 * key and content-type parameters of LazyColumn items.
 */
package com.example.comiexhibitionhelper.ui.pages.tickets

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Coins
import compose.icons.fontawesomeicons.solid.Warehouse
import compose.icons.fontawesomeicons.solid.YenSign
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.SetCost
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.service.calculateStorage
import com.example.comiexhibitionhelper.service.priceFormat
import com.example.comiexhibitionhelper.service.priceFormatNumber
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.AnimateText
import com.example.comiexhibitionhelper.ui.components.GoodImage
import com.example.comiexhibitionhelper.ui.components.QuantityEditDialog
import com.example.comiexhibitionhelper.ui.components.RoundIcon
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshBox
import com.example.comiexhibitionhelper.ui.components.SwipeableQuantityAdjuster
import com.example.comiexhibitionhelper.ui.pages.statistics.detail.getCalculateStock
import androidx.compose.foundation.lazy.LazyItemScope
import com.drake.net.utils.scope
import androidx.compose.runtime.State

/**
 * Works out the free stock each time it is composed, from GoodsModel's good map, the stock cache
 * and the set costs, and draws the good with it. For a single good this composition also writes
 * the free stock into tempStockMap, so that value follows whatever last recomposed the item.
 */
@Composable
fun GoodListItem(
    good: Good,
    layout: String,
    ticketGood: TicketGood?,
    onClick: () -> Unit,
    addTicketGood: (Good) -> Unit,
    minusTicketGood: (Good) -> Unit
) {
    val ticketsModel = viewModel<TicketsModel>()
    val goodsModel = viewModel<GoodsModel>()
    // A good with null or empty setIds is a single good. Otherwise setIds is a comma-separated
    // list of numeric member ids, and the good is a set.
    val isSingle = good.setIds.isNullOrEmpty()
    // The stock cache is collected as state, so every item recomposes and recounts when any held
    // count changes.
    val stockMap by ticketsModel.stockCacheMap.collectAsState()
    val tempStockMap by ticketsModel.tempStockMap.collectAsState()
    // Per-item flag that opens the QuantityEditDialog, which is used only by the side layout.
    val editDialogShow = remember { mutableStateOf(false) }
    // For a set, the member with the lowest remaining stock limits the set's stock. Each member's
    // stock is worked out from its loaded good, so members out of view or filtered out still count.
    val (minId, stock) = if (isSingle) Pair(-1, calculateStorage(good.stock, good.ticketGoods ?: emptyList()))
    else (good.setIds?.split(",") ?: emptyList())
        .map { SetCost(it.toInt(), goodsModel.goodMap.value[it.toInt()]?.let { m -> getCalculateStock(m, calculateStorage(m.stock, m.ticketGoods ?: emptyList()), goodsModel, stockMap) } ?: 0) }
        .sortedWith(remember { Comparator<SetCost> { a, b -> a.cost - b.cost } })
        .let {
            // After sorting by ascending cost, the first entry is the member with the lowest
            // stock. An empty setIds never reaches here because isSingle covers it, but a
            // non-numeric id makes toInt throw.
            Pair(it[0].id, it[0].cost)
        }
    // For a set, the held count is read for its limiting member (minId); single goods read their
    // own id. The count only decides whether the stock text turns to the error color.
    val heldCount = if (isSingle) stockMap[good.id] ?: 0 else stockMap[minId] ?: 0
    val setCost = goodsModel.getSetCost(good.id)
    // Single goods subtract two things from stock: the stock-cache count (its own line, the set
    // lines holding it and the units a discount gives away) and the set cost charged by sets
    // containing this good. For example, stock 10 with cache 2 and set cost 3 gives 5. The result
    // is clamped so it never goes below 0.
    val realStock = (if (isSingle) {
        (stock - (heldCount + setCost)).coerceAtLeast(0)
    } else {
        // A set's stock is already the minimum of its members' free stock, so nothing more is
        // subtracted here.
        stock.coerceAtLeast(0)
    })
    // Only single goods publish their remaining stock to tempStockMap; sets work out their
    // members' stock themselves.
    if (isSingle) {
        // Runs during composition, not in an effect. Only goods that the LazyColumn has composed
        // write a value, and each recomposition overwrites the previous one.
        ticketsModel.setTempStock(good.id, realStock)
    }
    // The value "side" selects the detailed layout with quantity controls; any other layout value
    // gives the compact card.
    if (layout == "side") {
        // Holds the quantity shown in the bar. It starts from the line's committed number and also
        // follows the swipe adjuster's temporary value, so the bar and the total preview the drag
        // before it is committed.
        val editStock = remember { mutableStateOf(ticketGood?.number ?: 0) }
        // A plain remember would keep the first value. Keying on the committed number resets
        // editStock after a click adds one unit, the dialog confirms or a swipe is applied.
        LaunchedEffect(ticketGood?.number) {
            editStock.value = ticketGood?.number ?: 0
        }
        Column(modifier = Modifier.fillMaxWidth()) {
            // The upper limit adds the line's own units back, because realStock already excludes
            // them. For example, if realStock is 3 and the line holds 2, the adjuster allows up to
            // 5.
            SwipeableQuantityAdjuster(
                onQuantityChange = { quantity ->
                    if (quantity > 0) {
                        // There is no ticket good yet, so one is created first and then looked up
                        // again by goodId to set its quantity. This relies on addTicketGood
                        // updating ticketGoodList synchronously; the quantity is set in a coroutine
                        // queued after addTicketGood's own stock-cache step, so that step does not
                        // count one more on top of it. If the lookup finds nothing, the quantity is
                        // silently dropped.
                        if (ticketGood == null) {
                            addTicketGood(good)
                            val newTicketGood = ticketsModel.ticketGoodList.value
                                .find { item -> item.goodId == good.id }
                            if (newTicketGood != null) {
                                scope { ticketsModel.updateTicketGoodNumber(newTicketGood, quantity) }
                            }
                        } else {
                            ticketsModel.updateTicketGoodNumber(ticketGood, quantity)
                        }
                    } else if (ticketGood != null) {
                        // Dragging to zero on an existing line sets its number to 0 through
                        // updateTicketGoodNumber instead of removing it. Zero with no line changes
                        // nothing, but onClick still runs.
                        ticketsModel.updateTicketGoodNumber(ticketGood, 0)
                    }
                    onClick()
                },
                currentQuantity = ticketGood?.number ?: 0,
                minQuantity = 0,
                maxQuantity = realStock + (ticketGood?.number ?: 0),
                onTempQuantityChange = {
                    editStock.value = it
                }
            ) { _ ->
                Surface(
                    color = smartTheme(MaterialTheme.colorScheme.surface, Color.White),
                    modifier = Modifier.fillMaxWidth().clickable {
                        // Clicks are ignored when no stock is left. Each click adds one unit (for a
                        // set, addTicketGood also counts it in every member's stock cache).
                        if (realStock != 0) {
                            addTicketGood(good)
                            onClick()
                        }
                    },
                    shape = RoundedCornerShape(4.dp),
                    shadowElevation = 3.dp
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth(1.0f)
                    ) {
                        // The image is drawn only when img is non-empty, which is what makes the
                        // non-null assertion below hold.
                        if (good.img.isNullOrEmpty().not()) {
                            GoodImage(
                                path = good.img!!,
                                size = 80.dp,
                                cornerRadius = 6.dp,
                                modifier = Modifier.padding(6.dp)
                            )
                        }
                        Column(modifier = Modifier.weight(1f).padding(6.dp)) {
                            // An iteration count of Int.MAX_VALUE keeps long names scrolling for
                            // as long as the item is shown.
                            Text(text = good.name, modifier = Modifier.basicMarquee(Int.MAX_VALUE))
                            if (layout == "side") {
                                Spacer(Modifier.height(6.dp))
                            }
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                // The price takes the left half of the row, and the stock row
                                // fills the remaining width.
                                Row(
                                    modifier = Modifier.fillMaxWidth(0.5f),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    RoundIcon(
                                        icon = FontAwesomeIcons.Solid.YenSign,
                                        colorBefore = Color(255, 143, 121)
                                    )
                                    Text(priceFormat(good.price), modifier = Modifier.padding(start = 4.dp))
                                }
                                Row(
                                    modifier = Modifier.fillMaxWidth(1f),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    RoundIcon(
                                        icon = FontAwesomeIcons.Solid.Warehouse,
                                        colorBefore = Color(255, 143, 121)
                                    )
                                    Spacer(modifier = Modifier.padding(start = 4.dp))
                                    // The stock is shown in the error color as soon as any unit of
                                    // this good is held in the stock cache; for a set, that means
                                    // its limiting member.
                                    AnimateText(
                                        realStock,
                                        if (heldCount > 0) MaterialTheme.colorScheme.error else Color.Unspecified,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Vertical connector line between the item card and its quantity bar
            Box(modifier = Modifier.fillMaxWidth().height(6.dp)) {
                // Draws a 2dp line at 60% alpha down the horizontal center of the 6dp gap.
                Canvas(modifier = Modifier.fillMaxWidth().fillMaxHeight()) {
                    drawLine(
                        color = Color(228, 98, 7).copy(alpha = 0.6f),
                        start = Offset(size.width / 2, 0f),
                        end = Offset(size.width / 2, size.height),
                        strokeWidth = 2.dp.toPx()
                    )
                }
            }
            // Quantity bar under the card. Tapping anywhere on it opens the edit dialog.
            Surface(
                color = smartTheme(MaterialTheme.colorScheme.surface, Color.White),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 0.dp)
                    .clickable(enabled = true) {
                        editDialogShow.value = true
                    },
                shape = RoundedCornerShape(4.dp),
                shadowElevation = 2.dp
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shows editStock rather than ticketGood.number, so the value changes live
                    // while the swipe adjuster is dragged.
                    Text(
                        "x ${editStock.value}",
                        fontSize = 16.sp,
                        color = Color(228, 98, 7),
                        style = MaterialTheme.typography.titleLarge
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RoundIcon(
                            icon = FontAwesomeIcons.Solid.Coins,
                            colorBefore = Color(228, 98, 7)
                        )
                        Spacer(modifier = Modifier.padding(start = 4.dp))
                        // The total is the line's good price times the previewed quantity. For
                        // example, 12.5 × 3 gives 37.5. With no ticket line the price is unknown,
                        // so 0.0 is shown.
                        AnimateText(
                            priceFormatNumber(ticketGood?.good?.let { it.price * editStock.value } ?: 0.0),
                            MaterialTheme.colorScheme.primary,
                            14.sp,
                        )
                    }
                }
            }
        }
        // The dialog caps input at the free stock plus the line's own quantity, the same limit the
        // swipe adjuster uses.
        QuantityEditDialog(
            showDialog = editDialogShow.value,
            currentQuantity = ticketGood?.number ?: 0,
            maxStock = realStock + (ticketGood?.number ?: 0),
            onDismiss = {
                editDialogShow.value = false
            },
            onConfirm = {
                if (ticketGood == null) {
                    // Uses the same create-then-find step as the swipe handler, but here the
                    // quantity is set straight away rather than in a queued coroutine. If the
                    // lookup fails, the confirmed value is dropped.
                    addTicketGood(good)
                    val newTicketGood = ticketsModel.ticketGoodList.value
                        .find { item -> item.goodId == good.id }
                    if (newTicketGood != null) {
                        ticketsModel.updateTicketGoodNumber(newTicketGood, it)
                    }
                } else {
                    ticketsModel.updateTicketGoodNumber(ticketGood, it)
                }
                editDialogShow.value = false
                onClick()
            },
            onDelete = {
                if (ticketGood != null) {
                    // Delete removes the whole line. With no line it only closes the dialog, and
                    // onClick still runs.
                    ticketsModel.removeTicketGood(ticketGood)
                }
                editDialogShow.value = false
                onClick()
            }
        )
    } else {
        // The compact card can only add units. It has no quantity bar or dialog, so lines are
        // changed or removed elsewhere.
        Surface(
            color = smartTheme(MaterialTheme.colorScheme.surface, Color.White),
            modifier = Modifier.fillMaxWidth().clickable {
                // This is the same add logic as the side layout's card click.
                if (realStock != 0) {
                    addTicketGood(good)
                    onClick()
                }
            },
            shape = RoundedCornerShape(4.dp),
            shadowElevation = 3.dp
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                if (good.img.isNullOrEmpty().not()) {
                    // Same guarded image as the side layout, drawn larger (100dp) and centered
                    // above the text.
                    GoodImage(
                        path = good.img!!,
                        size = 100.dp,
                        cornerRadius = 6.dp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(6.dp)
                            .align(Alignment.CenterHorizontally)
                    )
                }
                Column(modifier = Modifier.padding(start = 6.dp, top = 6.dp, bottom = 6.dp)) {
                    Text(text = good.name, modifier = Modifier.basicMarquee(Int.MAX_VALUE))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(0.5f),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RoundIcon(
                                icon = FontAwesomeIcons.Solid.YenSign,
                                colorBefore = Color(255, 143, 121)
                            )
                            Text(priceFormat(good.price), modifier = Modifier.padding(start = 4.dp))
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(1f),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RoundIcon(
                                icon = FontAwesomeIcons.Solid.Warehouse,
                                colorBefore = Color(255, 143, 121)
                            )
                            Spacer(modifier = Modifier.padding(start = 4.dp))
                            // Same stock display and error-color rule as the side layout.
                            AnimateText(
                                realStock,
                                if (heldCount > 0) MaterialTheme.colorScheme.error else Color.Unspecified,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * widthFraction sizes both the refresh container and the list. layout is passed unchanged to every
 * item and also picks the list's start padding.
 */
@Composable
fun GoodList(widthFraction: Float = 0.5f, layout: String = "normal") {
    val ticketsModel = viewModel<TicketsModel>()
    val goodsModel = viewModel<GoodsModel>()
    // The list state lives in GoodsModel, so the scroll position lasts as long as that view model
    // rather than this composable.
    val goodListState = goodsModel.goodListState
    val goodList = goodsModel.goodList.collectAsState()
    val ticketGoodList = ticketsModel.ticketGoodList.collectAsState()
    val selectedTags = ticketsModel.selectedTagList.collectAsState()
    // The refresh indicator is cleared by unload on both the finish callback and finally, so unload
    // may be called twice.
    SwipeRefreshBox(
            fraction = widthFraction,
            onRefresh = { unload ->
                goodsModel.getGoodList(onFinish = {
                    unload()
                }).finally {
                    // Runs whether the load succeeds or fails. A non-null throwable is passed to
                    // handleError after the indicator is cleared.
                    unload()
                    it?.let { throwable -> handleError(throwable) }
                }
            }) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth(widthFraction).fillMaxHeight(),
            state = goodListState,
            contentPadding = PaddingValues(start = if (layout == "side") 10.dp else 5.dp, top = 10.dp, end = 5.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A good stays only if it has every selected tag, matched by name. With no tags
            // selected, all() is true and every good is shown. A good with null tags is hidden
            // whenever any tag is selected. For example, with tags {A, B} selected, a good tagged
            // only A is hidden.
            val filteredGoods = goodList.value.filter { item ->
                selectedTags.value.all { tag ->
                    item.tags?.any { aTag -> aTag.name == tag.name } == true
                }
            }
            // Rebuilt each time the list content is recomposed, so it captures the current
            // filtered goods and passes the ticket-line state object itself.
            val itemContent = GoodListItemContent(filteredGoods, layout, ticketsModel, ticketGoodList)
            // Keys are good ids, so ids must be unique within the filtered list, because
            // LazyColumn rejects duplicate keys. Every item gets a null content type.
            items(filteredGoods.size, GoodListItemKey({ good -> (good as Good).id }, filteredGoods), GoodListItemContentType(GoodListNullContentType, filteredGoods)) { index ->
                itemContent(this, index)
            }
        }
    }
}

/**
 * Builds one row of the list. It pairs the good at an index with its ticket line and the callbacks
 * that change that line. Items are kept as List<Any?> and cast back to Good when used.
 */
class GoodListItemContent(
    private val items: List<Any?>,
    private val layout: String,
    private val ticketsViewModel: TicketsModel,
    private val ticketGoodListState: State<List<TicketGood>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast assumes the list holds only Good values, as GoodList's filtered goods do.
        val item = items[index] as Good

        // Reads the ticket lines on every call and takes the first line with this good's id. Null
        // means the good is not on the ticket yet.
        val ticketGood = ticketGoodListState.value.find {
            it.goodId == item.id
        }

        // Records this good as the last one changed. It is keyed on the item so the lambda never
        // points at the wrong id.
        val onChange: () -> Unit = remember(ticketsViewModel, item) {
            { ticketsViewModel.setLastModifyGoodId(item.id) }
        }
        // Remembered per view model only, since the good to add is passed in as the argument.
        val addTicketGood: (Good) -> Unit = remember(ticketsViewModel) {
            { ticketsViewModel.addTicketGood(it) }
        }
        // Decrements the ticket count, removing the entry once it would drop below one
        val removeTicketGood: (Good) -> Unit = remember(ticketGood, ticketsViewModel) {
            {
                // The lambda is keyed on ticketGood so it acts on the current line; with no line
                // it does nothing. For example, number 3 becomes 2, and number 1 removes the line.
                if (ticketGood != null) {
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

/**
 * Turns a per-item key function into the index-based key parameter of LazyColumn items by looking
 * up the item at that index.
 */
class GoodListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/**
 * Turns a per-item content-type function into the index-based contentType parameter in the same
 * way.
 */
class GoodListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

// Assigns no content type to any item
object GoodListNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
