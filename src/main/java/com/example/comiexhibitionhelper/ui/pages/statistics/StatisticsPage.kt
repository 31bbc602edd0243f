/*
 * Draws the statistics screen: a top bar, a tab row that switches between the ticket list and a
 * second tab, and a filter drawer. TicketList reads the ticket flows from the shared Statistics
 * view model, orders them with increaseOrDescending using statistics.sort and the current sortBy,
 * filters them, and passes each ticket to TicketListItem through small callable classes that serve
 * as the LazyColumn key, content type and item content. Each row keeps its own remembered flags
 * for its QR, remark and delete dialogs. The detail button fires an EventHook whose handler
 * StatisticsPage registers; that handler sets the ticket, loads its goods and only then navigates.
 * The file-level messager is filled in by StatisticsPage on each composition and called by rows to
 * show short messages.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Toc
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Calculator
import compose.icons.fontawesomeicons.solid.Coins
import compose.icons.fontawesomeicons.solid.Fingerprint
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.data.model.StatisticsDetail
import com.example.comiexhibitionhelper.data.model.StatisticsEventHooks
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.data.static_.Routes
import com.example.comiexhibitionhelper.data.static_.StaticColors
import com.example.comiexhibitionhelper.service.EventHook
import com.example.comiexhibitionhelper.service.formatDate
import com.example.comiexhibitionhelper.service.increaseOrDescending
import com.example.comiexhibitionhelper.service.priceFormat
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.LazyColumnSpacers
import com.example.comiexhibitionhelper.ui.components.QrDialog
import com.example.comiexhibitionhelper.ui.components.RoundIcon
import com.example.comiexhibitionhelper.ui.components.RoundIconButton
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshBox
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import com.example.comiexhibitionhelper.ui.components.useAndroidScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Shared by every row in this file and replaced with context.useMessage each time StatisticsPage
 * composes. It is null until then, and every call goes through ?.invoke, so a message sent before
 * the page has composed is dropped with no error.
 */
private var messager: ((UseMessageParams) -> Job)? = null

@Composable
fun TicketListItem(ticket: Ticket) {
    // viewModel returns one instance per ViewModelStoreOwner and class, so each row works on the
    // same Statistics and GoodsModel instances as the page that hosts it.
    val statistics = viewModel<Statistics>()
    val goodsModel = viewModel<GoodsModel>()

    val showQrcode = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val showRemarkDialog = remember { mutableStateOf(false) }
    // Chooses how RemarkDialog opens. A long click sets Edit and a plain click sets Check, and
    // each writes this before it raises showRemarkDialog.
    val remarkDialogType = remember { mutableStateOf(RemarkDialogType.Check) }

    // The key comes from StatisticsEventHooks.toStatisticsDetail, the same key StatisticsPage
    // passes when it registers its handler with on, so trigger below reaches that handler.
    val toStatisticsDetail = EventHook<Ticket>(StatisticsEventHooks.toStatisticsDetail.value)

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = LocalIndication.current,
                onLongClick = remember{{
                    remarkDialogType.value = RemarkDialogType.Edit
                    showRemarkDialog.value = true
                }},
                onClick = remember(ticket) {{
                    if (!ticket.remark.isNullOrEmpty()) {
                        remarkDialogType.value = RemarkDialogType.Check
                        showRemarkDialog.value = true
                    }
                }}
            ),
        shape = RoundedCornerShape(4.dp),
        color = smartTheme(
            MaterialTheme.colorScheme.surface,
            Color.White
        ),
        shadowElevation = 3.dp
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier
                        .padding(start = 6.dp, top = 6.dp, bottom = 6.dp)
                ) {
                    // Capped at 70% of the width so the detail and delete buttons in the
                    // right-hand Row keep their space.
                    Row(
                        modifier = Modifier.fillMaxWidth(0.7f),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Column(
                            horizontalAlignment = Alignment.Start,
                            verticalArrangement = Arrangement.Top
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                RoundIcon(
                                    icon = FontAwesomeIcons.Solid.Fingerprint,
                                    modifier = Modifier.clickable(onClick = remember{{ showQrcode.value = true }}),
                                    tint = MaterialTheme.colorScheme.primary,
                                    size = 18.dp
                                )
                                Text(
                                    text = "单据ID:",
                                    color = if (ticket.remark?.isNotBlank() == true) {
                                        StaticColors.Highlight.value
                                    } else Color.Unspecified,
                                    fontSize = 5.em,
                                    modifier = Modifier.padding(start = 4.dp)
                                )
                                Text(
                                    text = ticket.id.toString(),
                                    color = if (ticket.remark?.isNotBlank() == true) {
                                        StaticColors.Highlight.value
                                    } else Color.Unspecified,
                                    fontSize = 5.em,
                                    modifier = Modifier.padding(start = 4.dp)
                                )
                            }
                            Text(text = formatDate(ticket.createTime))
                            Row(
                                modifier = Modifier.fillMaxWidth(1f),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Takes half of the row for the amount; the next Row's
                                // fillMaxWidth(1f) then fills whatever width remains, which holds
                                // the item count.
                                Row(
                                    modifier = Modifier.fillMaxWidth(0.5f),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    RoundIcon(
                                        icon = FontAwesomeIcons.Solid.Coins,
                                        tint = Color(228, 98, 7)
                                    )
                                    Text(
                                        text = "金额:",
                                        fontSize = 4.em,
                                        modifier = Modifier.padding(start = 4.dp)
                                    )
                                    Text(
                                        text = priceFormat(ticket.total),
                                        fontSize = 4.em,
                                        modifier = Modifier.padding(start = 4.dp)
                                    )
                                }
                                Row(
                                    modifier = Modifier.fillMaxWidth(1f),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    RoundIcon(
                                        icon = FontAwesomeIcons.Solid.Calculator,
                                        tint = Color(228, 98, 7)
                                    )
                                    Text(
                                        text = "件数:",
                                        fontSize = 4.em,
                                        modifier = Modifier.padding(start = 4.dp)
                                    )
                                    // Counts units, not entries: the number fields of ticketGoods
                                    // are summed, and discountTicketGoods adds its own sum or 0
                                    // when it is null. Goods with numbers 2 and 3 plus one gift
                                    // entry of 1 show 6.
                                    Text(
                                        text = (
                                            ticket.ticketGoods.fold(0) { a, b -> a + b.number }
                                            + (ticket.discountTicketGoods?.fold(0) { a, b -> a + b.number } ?: 0)
                                        ).toString(),
                                        fontSize = 4.em
                                    )
                                }
                            }
                            // The reduction line is drawn only for a non-null amount above zero,
                            // so tickets with a reduction of null, 0 or less show no extra row.
                            if (ticket.reductionPrice != null && ticket.reductionPrice!! > 0) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = "满减优惠: -¥${priceFormat(ticket.reductionPrice!!)}",
                                        color = Color.Red,
                                        fontSize = 3.5.em
                                    )
                                }
                            }
                            // Shown only when the gift list is non-null and non-empty. The label
                            // shows the list size, meaning the number of entries, so one gift
                            // entry with number 3 shows 1 here while adding 3 to the count above.
                            ticket.discountTicketGoods
                                ?.takeIf { dTicketGoods ->  dTicketGoods.isNotEmpty() }
                                ?.let { dTicketGoods ->
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.Start,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(
                                            text = "满赠商品: ${dTicketGoods.size}件",
                                            color = Color(0xFFE65100),
                                            fontSize = 3.5.em
                                        )
                                    }
                                }
                        }
                    }
                }
            }
            Row(
                modifier = Modifier.padding(end = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Passes the whole ticket to the hook, and StatisticsPage's handler then loads the
                // detail and navigates. The lambda is rebuilt whenever ticket or the hook instance
                // changes.
                RoundIconButton(
                    imageVector = Icons.AutoMirrored.Filled.Assignment,
                    onClick = remember(ticket, toStatisticsDetail) {{
                        toStatisticsDetail.trigger(ticket)
                    }}
                )
                Spacer(modifier = Modifier.width(6.dp))
                // The delete button only raises the confirmation flag; nothing is removed until
                // the dialog's confirm action runs.
                RoundIconButton(
                    imageVector = Icons.Filled.Delete,
                    onClick = remember{{
                        showDeleteDialog.value = true
                    }},
                    color = smartTheme(
                        Color.LightGray,
                        Color.Gray
                    )
                )
            }
        }
        // The QR payload is the ticket id, its createTime and one two-element string array per
        // ordinary good (name, then number as text). Gift goods in discountTicketGoods are not
        // included.
        if (showQrcode.value) {
            val ticketGoods = ticket.ticketGoods.map { arrayOf(it.good.name, it.number.toString()) }
            QrDialog(
                ticket.id.toString(),
                ticket.createTime,
                ticketGoods,
                onDismissRequest = { showQrcode.value = false }
            )
        }
        // The dialog exists only while the flag is true. It is closed by dismissing it, by the
        // cancel button, or by a completed delete.
        if (showDeleteDialog.value) {
            // Everything inside onSuccess runs only after deleteTicket reports back. Local goods
            // data and the set cost are changed only for a delete the model completed.
            val (deleteLoading, deleteAction) = useAndroidScope(remember(statistics, ticket, goodsModel) {{
                // For each ordinary good, whether it belongs to any set is read before
                // deleteTicketGood runs. Goods with null or empty setIds only get
                // deleteTicketGood; the others also pass the negated count to updateSetCost, so a
                // number of 2 sends -2. The dialog then closes and a message is sent through
                // messager.
                statistics.deleteTicket(ticket.id, onSuccess = {
                    ticket.ticketGoods.forEach {
                        val unlinkedGood = it.good.setIds.isNullOrEmpty()
                        goodsModel.deleteTicketGood(it)
                        if (!unlinkedGood) {
                            goodsModel.updateSetCost(it.good.id, -it.number)
                        }
                    }
                    showDeleteDialog.value = false
                    messager?.invoke(UseMessageParams("单据已删除", 180.dp))
                })
            }})
            // deleteLoading and deleteAction come from useAndroidScope. The confirm button is
            // disabled while deleteLoading is true, so repeated taps cannot start a second delete
            // while one is still pending.
            AlertDialog(
                onDismissRequest = {
                    showDeleteDialog.value = false
                },
                confirmButton = {
                    Button(
                        onClick = { deleteAction() },
                        enabled = !deleteLoading.value,
                        shape = RoundedCornerShape(4.dp),
                        content = StatisticsPageSingletons.confirmButtonContent
                    )
                },
                dismissButton = {
                    Button(
                        onClick = {
                            showDeleteDialog.value = false
                        },
                        shape = RoundedCornerShape(4.dp),
                        content = StatisticsPageSingletons.cancelButtonContent
                    )
                },
                title = StatisticsPageSingletons.deleteDialogTitle,
                text = StatisticsPageSingletons.deleteDialogText,
                shape = RoundedCornerShape(6.dp),
                containerColor = smartTheme(
                    MaterialTheme.colorScheme.surface,
                    Color.White
                )
            )
        }
        if (showRemarkDialog.value) {
            // The dialog receives the visibility state itself so it can clear the flag, and
            // onSuccess is remembered without keys because it reads only the file-level messager
            // at call time.
            RemarkDialog(
                visible = showRemarkDialog,
                type = remarkDialogType.value,
                ticket = ticket,
                onSuccess = remember{{ messager?.invoke(UseMessageParams("备注已更新", 180.dp)) }}
            )
        }
    }
}

/**
 * Rebuilds the visible list from the current ticketList, increase and sortBy flow values and the
 * filter from useStatisticsFilter. A change in any of them recomposes and re-sorts.
 */
@Composable
fun TicketList() {
    val statistics = viewModel<Statistics>()

    // The LazyColumn scroll state is held by the Statistics view model, not remembered here.
    val ticketListState = statistics.ticketListState
    val ticketList = statistics.ticketList.collectAsState()
    val increase = statistics.increase.collectAsState()
    val sortBy = statistics.sortBy.collectAsState()

    val filter = useStatisticsFilter()

    // unload is passed to getTicketList as its completion callback and also to the finally of the
    // value that call returns, so the refresh indicator is released on both paths.
    SwipeRefreshBox(
        onRefresh = remember(statistics) {{ unload ->
            statistics.getTicketList { unload() }.finally { unload() }
        }},
        type = SwipeRefreshType.Rolling
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(),
            state = ticketListState // 绑定状态
        ) {
            // Sorting runs before filtering, on the full list, inside the LazyColumn content
            // lambda. statistics.sort maps each ticket to its sort value for the current sortBy,
            // and increase picks the direction.
            val tickets = increaseOrDescending(
                    list = ticketList.value,
                    increase = increase.value,
                    fn = { ticket ->
                        statistics.sort(ticket, sortBy.value)
                    }
                ).filter(filter)
            // Rows are keyed by ticket.id, so each row's remembered dialog flags follow its ticket
            // when the order changes. LazyColumn rejects duplicate keys, so the ids in the list
            // must be unique.
            items(
                count = tickets.size,
                key = TicketListKey({ _, ticket -> ticket.id }, tickets),
                contentType = TicketListContentType(tickets),
                itemContent = { index -> TicketListItemContent(tickets)(this, index) }
            )
        }
    }
}

/**
 * With no context given, the default builds a fresh NavController and zero padding, which is
 * enough for the page to compose on its own.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatisticsPage(
    context: AppUIContext = AppUIContext(
        rememberNavController(),
        PaddingValues(0.dp)
    )
) {
    val statistics = viewModel<Statistics>()
    val statisticsDetail = viewModel<StatisticsDetail>()

    // A new EventHook is built on every composition, and the listener below is registered with on
    // under the shared detail key.
    val toStatisticsDetail = EventHook<Ticket>(StatisticsEventHooks.toStatisticsDetail.value)

    // The order is setTicket, then getTicketGoodList inside its onSuccess, then navigation inside
    // that call's callback. Navigation happens only after both loads report back, and not at all
    // if either never calls back.
    toStatisticsDetail.on(remember(statisticsDetail, context) {{ ticket ->
        statisticsDetail.setTicket(
            ticket = ticket,
            onSuccess = {
                statisticsDetail.getTicketGoodList {
                    // launchSingleTop avoids stacking a second detail screen when the route is
                    // already on top, and restoreState brings back state saved for that route.
                    context.controller.navigate(Routes.StatisticsDetail.value) {
                        launchSingleTop = true
                        restoreState = true
                    }
                }
            }
        )
    }})

    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    val selectTab = statistics.selectTabIndex.collectAsState()

    val csv = useCsv()

    // Assigned on every composition, so rows always message through the latest page context.
    messager = context.useMessage

    // Enabled only while the drawer is open, so back closes the drawer first and otherwise falls
    // through to normal back handling.
    BackHandler(drawerState.isOpen) {
        scope.launch { closeDrawer(drawerState) }
    }

    // Gestures are enabled only while the drawer is open. The drawer can be swiped closed but not
    // swiped open; it is opened only by the filter button.
    ModalNavigationDrawer(
        drawerContent = StatisticsPageSingletons.filterDrawerContent,
        modifier = Modifier.fillMaxHeight(),
        drawerState = drawerState,
        gesturesEnabled = drawerState.isOpen,
        content = { Scaffold(
            topBar = { TopAppBar(
                title = StatisticsPageSingletons.topBarTitle,
                modifier = Modifier.shadow(6.dp),
                actions = {
                    AnimatedVisibility(
                        visible = selectTab.value == 0,
                        enter = fadeIn(),
                        exit = fadeOut()
                    ) {
                        // The sort controls are shown only on tab 0 and fade in and out as the tab
                        // changes.
                        Row(
                            modifier = Modifier,
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            StatisticsSort(statistics)
                        }
                    }
                    AnimatedVisibility(
                        visible = selectTab.value == 1,
                        content = {
                            Row(
                                modifier = Modifier,
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                // The CSV export action is shown only on tab 1, and tapping it
                                // calls exportCsvHandler on the value from useCsv.
                                TooltipBox(
                                    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider((-70).dp),
                                    tooltip = StatisticsPageSingletons.exportCsvTooltip,
                                    state = rememberTooltipState()
                                ) {
                                    IconButton(
                                        onClick = remember(csv) {{
                                            csv.exportCsvHandler()
                                        }},
                                        content = StatisticsPageSingletons.exportCsvIcon
                                    )
                                }
                            }
                        }
                    )
                    TooltipBox(
                        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider((-70).dp),
                        tooltip = StatisticsPageSingletons.filterTooltip,
                        state = rememberTooltipState()
                    ) {
                        // Drawer calls suspend, so the toggle runs in a coroutine from the
                        // composition scope rather than in the click handler itself.
                        IconButton(
                            onClick = remember(scope, drawerState) {{
                                scope.launch { toggleDrawer(drawerState) }
                            }},
                            content = StatisticsPageSingletons.filterIcon
                        )
                    }
                }
            ) },
            content = { innerPadding ->
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The Column ignores innerPadding, so this empty white Row, as tall as the top
                    // bar padding, pushes the tabs below the top bar.
                    Row(
                        modifier = Modifier
                            .height(innerPadding.calculateTopPadding())
                            .background(Color.White)
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {}
                    PrimaryTabRow(
                        selectedTabIndex = selectTab.value,
                        containerColor = smartTheme(
                            MaterialTheme.colorScheme.surfaceContainerHigh,
                            Color.White
                        )
                    ) {
                        // Tab clicks only call setTab; the selected index comes back through the
                        // selectTabIndex flow, which drives the tab row, the bar actions and the
                        // Crossfade.
                        Tab(
                            selected = selectTab.value == 0,
                            onClick = remember(statistics) {{
                                statistics.setTab(0)
                            }},
                            content = StatisticsPageSingletons.ticketListTabLabel,
                            modifier = Modifier.height(40.dp)
                        )
                        Tab(
                            selected = selectTab.value == 1,
                            onClick = remember(statistics) {{
                                statistics.setTab(1)
                            }},
                            content = StatisticsPageSingletons.statisticsTabLabel,
                            modifier = Modifier.height(40.dp)
                        )
                    }
                    // weight(1f) gives the tab content all the height left between the top spacer
                    // with the tabs and the bottom spacer.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 10.dp, end = 10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Crossfade(
                            targetState = selectTab.value,
                            label = "statisticsPageCrossfade",
                            // Tab 0 shows the ticket list, any other tab the per-good statistics.
                            content = StatisticsPageSingletons.tabContent
                        )
                    }
                    // An empty white Row sized to the outer bottom padding keeps the list clear of
                    // whatever the outer padding reserves at the bottom.
                    Row(
                        modifier = Modifier
                            .height(context.outerPadding.calculateBottomPadding())
                            .background(Color.White)
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {}
                }
            }
        ) }
    )
}

/**
 * Adapts an index-and-item key function to the (Int) -> Any form that items expects, reading the
 * item from the list given at construction. An index outside that list throws. Here the key
 * ignores the index and returns ticket.id.
 */
private class TicketListKey(
    val key: (index: Int, item: Ticket) -> Any,
    val items: List<Ticket>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}

private class TicketListContentType(
    val items: List<Ticket>,
) : (Int) -> Any? {
    // Items share no content type; the lookup only checks the index.
    override operator fun invoke(index: Int): Any? {
        // The index is still read from the list, so an index out of range throws even though the
        // result is discarded.
        items[index]
        return null
    }
}

/**
 * Draws one ticket row; LazyColumnSpacers gets the index, as the first row also has spacing above
 * it.
 */
private class TicketListItemContent(
    val items: List<Ticket>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Reads from the same sorted and filtered list that set the item count, so index and
        // ticket match for that pass.
        val item = items[index]
        LazyColumnSpacers(index) {
            TicketListItem(item)
        }
    }
}

/**
 * DrawerState.close suspends until the closing animation ends, so the caller's coroutine resumes
 * only once the drawer is closed.
 */
suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}

/**
 * The direction is chosen from isClosed at call time. A drawer that is not closed, including one
 * that is still moving, is sent to close.
 */
suspend fun toggleDrawer(drawerState: DrawerState) {
    if (drawerState.isClosed) {
        drawerState.open()
    } else {
        drawerState.close()
    }
}
