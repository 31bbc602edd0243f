/*
 * Builds the ticket-entry screen: the user picks tags and goods into a current ticket, and saving
 * it runs a chain of reloads, an optional snapshot, a success snackbar and an optional Bluetooth
 * print. TicketsPage connects several view models. TicketsModel holds the ticket lines and the tag
 * selection, and TagList and useTicketSaveSuccess obtain it through viewModel() as well. A layout
 * string, "normal" or "side", switches between two arrangements. "normal" shows a chip row with
 * goods and ticket side by side; "side" shows a vertical tag panel and opens the ticket as a
 * bottom sheet. Camera scans and scanner-gun input both go through one barcode handler, and
 * useTicketSaveSuccess pairs the save message with the QR dialog it can open.
 */
package com.example.comiexhibitionhelper.ui.pages.tickets

import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatIndentDecrease
import androidx.compose.material.icons.automirrored.filled.FormatIndentIncrease
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drake.net.utils.scope
import com.drake.net.utils.scopeNet
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.BlueToothVM
import com.example.comiexhibitionhelper.data.model.DiscountVM
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.SnapshotItem
import com.example.comiexhibitionhelper.data.model.SnapshotState
import com.example.comiexhibitionhelper.data.model.SnapshotVM
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.data.model.TicketSnapshot
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.data.static_.Routes
import com.example.comiexhibitionhelper.data.static_.StaticColors
import com.example.comiexhibitionhelper.service.DatabaseType
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.calculateStorage
import com.example.comiexhibitionhelper.service.priceFormatNumber
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.ActionIconButtonSmall
import com.example.comiexhibitionhelper.ui.components.ActionIconButtonSmallType
import com.example.comiexhibitionhelper.ui.components.AnimateText
import com.example.comiexhibitionhelper.ui.components.QrDialog
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import com.example.comiexhibitionhelper.ui.components.useSnackbar
import com.example.comiexhibitionhelper.ui.components.useQrScanner
import com.example.comiexhibitionhelper.ui.components.useAndroidScope
import com.example.comiexhibitionhelper.ui.components.useBarcodeScannerGun
import com.example.comiexhibitionhelper.ui.pages.bluetooth.initBle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import gattServerCb
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.TooltipScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.example.comiexhibitionhelper.ui.components.IconButtonContent
import compose.icons.TablerIcons
import compose.icons.tablericons.Scan
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.InputChip
import androidx.compose.runtime.State
import com.example.comiexhibitionhelper.data.model.Tag

/**
 * Pair returned by useTicketSaveSuccess: a function that shows the save message, and dialog
 * content that the caller must compose somewhere, otherwise the QR button in the message opens
 * nothing.
 */
data class UseTicketSaveSuccessReturn(
    val showSaveMessage: (
        id: Int,
        ticket: Ticket?,
    ) -> Job,
    val content: @Composable () -> Unit,
)

/**
 * 单据保存成功消息提示
 */
@Composable
fun useTicketSaveSuccess(
    useMessage: (UseMessageParams) -> Job
): UseTicketSaveSuccessReturn {
    val viewModel = viewModel<TicketsModel>()
    /**
     * qrcodeShow is only set to true after selectTicket holds a ticket, and the non-null casts in
     * TicketQrDialog rely on that order.
     */
    var qrcodeShow by remember { mutableStateOf(false) }
    var selectTicket by remember { mutableStateOf<Ticket?>(null) }

    /**
     * Dismisses the snackbar that carries the QR button before showing the dialog, so the
     * indefinite message does not stay on screen behind it.
     */
    fun openQr(
        snackbarHostState: SnackbarHostState,
        ticket: Ticket,
    ) {
        val snackValue = snackbarHostState.currentSnackbarData
        snackValue?.dismiss()
        selectTicket = ticket
        qrcodeShow = true
    }

    /**
     * remember keeps one lambda until useMessage or the view model changes. Each call shows an
     * indefinite snackbar whose text is later split on the colon by saveSuccessMessage. It stays
     * until the close button or the QR button dismisses it. The Job from useMessage is returned
     * unchanged.
     */
    val showSaveMessage = remember(useMessage, viewModel) {
        { id: Int, ticket: Ticket? ->
            useMessage(UseMessageParams(
                text = "保存成功, 单号:$id",
                duration = SnackbarDuration.Indefinite,
                render = TicketsPageSingletons.saveSuccessMessage,
                action = { state ->
                    ActionIconButtonSmall(
                        modifier = Modifier.padding(bottom = 6.dp),
                        icon = Icons.Default.QrCode,
                        shape = RoundedCornerShape(4.dp),
                        onClick = {
                            if (ticket != null) {
                                // When the save callback already supplied the ticket, the dialog
                                // opens with it directly.
                                openQr(state, ticket)
                            } else {
                                // Without a ticket, the ticket is loaded by id and the dialog
                                // opens from inside the load callback.
                                viewModel.getTicketById(id) { res ->
                                    openQr(state, res)
                                }
                            }
                        }
                    )
                },
                dismissAction = TicketsPageSingletons.snackbarDismissButton,
            ))
        }
    }

    @Composable
    fun TicketQrDialog() {
        // The dialog gets the ticket id as a string, its create time, and one [name, count] pair
        // per ticket line. Closing only hides it: selectTicket stays set until the next open
        // replaces it.
        if (qrcodeShow) {
            QrDialog(
                (selectTicket as Ticket).id.toString(),
                (selectTicket as Ticket).createTime,
                list = (selectTicket?.ticketGoods as List<TicketGood>).map { arrayOf(it.good.name, it.number.toString()) },
            ) {
                qrcodeShow = false
            }
        }
    }

    return UseTicketSaveSuccessReturn(
        showSaveMessage = showSaveMessage,
        content = { TicketQrDialog() },
    )
}

/**
 * 标签列表
 */
@Composable
fun TagList(modifier: Modifier = Modifier) {
    // Obtains TicketsModel through viewModel() as TicketsPage does, so the check marks here and
    // the chips there read the same selection lists.
    val ticketsModel = viewModel<TicketsModel>()
    val tagList by ticketsModel.tagList.collectAsState()
    val selectedTagList by ticketsModel.selectedTagList.collectAsState()
    val multipleTags by ticketsModel.multipleTags.collectAsState(false)
    // The chip row of the normal layout scrolls with this same list state object, and only one of
    // the two lists is on screen at a time.
    val listState = ticketsModel.tagListState

    // Side-layout tag panel: 30% of the row width, with a shadow and zIndex 2 so it draws above
    // the goods list next to it.
    LazyColumn(
        modifier = modifier
            .fillMaxHeight()
            .shadow(2.dp)
            .background(smartTheme(MaterialTheme.colorScheme.surfaceContainerHigh, Color.White))
            .zIndex(2f)
            .fillMaxWidth(0.3f),
        state = listState,
        contentPadding = PaddingValues(0.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        items(tagList) { tag ->
            Row(modifier = Modifier
                .fillParentMaxWidth()
                .clickable { ticketsModel.selectTag(tag) }
                .padding(
                    horizontal = 8.dp,
                    vertical = 4.dp
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onCheckedChange is null, so the box only shows the state; taps land on the row's
                // clickable, which calls selectTag.
                Checkbox(
                    checked = selectedTagList.contains(tag),
                    onCheckedChange = null,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = tag.name,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TicketsPage(ctx: AppUIContext, startDestination: MutableState<String>, exitApp: () -> Unit) {
    val useMessage = ctx.useMessage

    // ViewModel
    val statisticsModel = viewModel<Statistics>()
    val ticketsModel = viewModel<TicketsModel>()
    val snapshotModel = viewModel<SnapshotVM>()
    val blueToothModel = viewModel<BlueToothVM>()
    val goodsModel = viewModel<GoodsModel>()
    val discountModel = viewModel<DiscountVM>()

    // State
    val goods by goodsModel.goodList.collectAsState()
    // The ticket lines in the model; the total price and the save button's enabled state are both
    // derived from this list.
    val goodsTicketGoods by ticketsModel.ticketGoodList.collectAsState()
    val discountTicketGoods by ticketsModel.discountTicketGoods.collectAsState()
    val reductionPrice by ticketsModel.reductionPrice.collectAsState()
    val tagList by ticketsModel.tagList.collectAsState()
    val selectedTagList by ticketsModel.selectedTagList.collectAsState()
    val multipleTags by ticketsModel.multipleTags.collectAsState(false)
    val tagListState = ticketsModel.tagListState
    // Chip row of the normal layout; the chips read both tag lists through their State.
    val tagItemContent = TagItemContent(tagList, ticketsModel, ticketsModel.tagList.collectAsState(), ticketsModel.selectedTagList.collectAsState())
    // The dialog flags below are page-local and reset whenever this page leaves composition.
    var clearDialogVisible by remember { mutableStateOf(false) }
    var exitTipShow by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Composable hook
    val (snackIt, usePageMessage) = useSnackbar()
    val (ticketSaveSuccess, ticketQrDialog) = useTicketSaveSuccess(usePageMessage)
    val preferencesManager = PreferencesManager(context)
    // Set only around the automatic print after a save. Together with printWhenCreatingTicket, it
    // turns the save button into a disabled "打印中..." spinner until printing ends.
    val printing = remember { mutableStateOf(false) }
    // Starts from the GlobalStore default and is replaced by the saved preference only in the
    // Local-database effect further down.
    val layout = remember { mutableStateOf(GlobalStore.defaultLayout.value) }
    var layoutToggle by remember { mutableStateOf(false) }
    var cartModalShow by remember { mutableStateOf(false) }

    // Discounts load once per entry to the page, and the discount model is handed to TicketsModel
    // only inside the load callback.
    LaunchedEffect(Unit) {
        discountModel.getDiscountList {
            ticketsModel.setDiscountVM(discountModel)
        }
    }

    // The first back press shows a toast and arms exitTipShow, and a main-looper Handler clears
    // the flag after 2000 ms. A second press inside that window calls exitApp instead.
    BackHandler(enabled = true) {
        if (!exitTipShow) {
            exitTipShow = true
            Toast.makeText(context, "再按一次退出程序", Toast.LENGTH_SHORT).show()
            Handler(Looper.getMainLooper()).postDelayed({
                exitTipShow = false
            }, 2000)
        } else {
            exitApp()
        }
    }

    // 标记顶部路由
    LaunchedEffect(startDestination) {
        // Writes the route only when it differs, so the effect does not set a value it already
        // holds.
        if (startDestination.value != Routes.Tickets.value) {
            startDestination.value = Routes.Tickets.value
        }
    }

    // useAndroidScope returns a running flag and a trigger. The flag keeps the save button
    // disabled while the save is in progress.
    val (sendGoodsState, sendGoods) = useAndroidScope {
        // The save callback reloads the goods and then clears the stock, refreshes the ticket list
        // for the snapshot, shows the success message, and optionally prints.
        ticketsModel.saveTicket { id, ticket ->
            goodsModel.getGoodList {
                ticketsModel.clearStock()
            }
            statisticsModel.getTicketList {
                // The snapshot id is the QR prefix plus the ticket id; for example, a prefix "T-"
                // and id 42 give "T-42". If the saved ticket is missing from the refreshed list,
                // createTime becomes "" and the item list is empty.
                if (GlobalStore.autoGenSnapshot.value) {
                    val newTicket = statisticsModel.ticketList.value.find { it.id == id }
                    val qrcode = GlobalStore.getQrcodePrefix() + id
                    val snapshot = TicketSnapshot(
                        id = qrcode,
                        state = SnapshotState.New.value,
                        createTime = newTicket?.createTime ?: "",
                        list = newTicket?.ticketGoods?.map { item -> SnapshotItem(
                            id = null,
                            snapshotId = qrcode,
                            name = item.good.name,
                            number = item.number,
                            goodId = item.good.id,
                            uuid = item.good.uuid,
                        ) } ?: emptyList(),
                    )
                    // The lookup matches snapshot ids against the prefixed qrcode, the id the
                    // snapshot is written under.
                    val exist = snapshotModel.snapshotList.value.any { it.id == qrcode }
                    // An existing snapshot under that id is overwritten rather than created twice.
                    // Either way, the snapshot list is reloaded in the callback.
                    if (exist) {
                        snapshotModel.overrideSnapshot(snapshot) {
                            snapshotModel.getSnapshotList()
                        }
                    } else {
                        snapshotModel.createSnapshot(snapshot) {
                            snapshotModel.getSnapshotList()
                        }
                    }
                }
            }
            ticketSaveSuccess(id, ticket)
            // Below Android 12 (API level S) the legacy BLUETOOTH permission is checked, and from
            // S on BLUETOOTH_SCAN. Without it the ticket stays saved and printing is skipped with
            // no message.
            if (GlobalStore.printWhenCreatingTicket.value) {
                // 下单后自动打印
                val permission = ContextCompat.checkSelfPermission(
                    context,
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        android.Manifest.permission.BLUETOOTH
                    } else {
                        android.Manifest.permission.BLUETOOTH_SCAN
                    }
                )
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    return@saveTicket
                }
                // printing is raised before the IO job and lowered in the finally block, which
                // runs once the print job ends.
                printing.value = true
                scope(Dispatchers.IO) {
                    blueToothModel.printTicket(ticket, ctx)
                }.finally {
                    printing.value = false
                }
            }
        }
    }

    // 连接蓝牙
    val responseToClient = gattServerCb()
    // Only with the Local database type does this effect run. It reads the Bluetooth switch, which
    // counts as on only when the stored string is exactly "true", and the saved layout, then
    // starts BLE when enabled. With other database types the layout keeps the GlobalStore default.
    if (GlobalStore.databaseType.value == DatabaseType.Local.value) {
        LaunchedEffect(Unit) {
            val enableBlueToothRes = preferencesManager.getString(PreferencesKeys.EnableBlueTooth.value)
            val enableBlueTooth = enableBlueToothRes == "true"
            layout.value = preferencesManager.getString(PreferencesKeys.SwitchLayout.value) ?: GlobalStore.defaultLayout.value
            GlobalStore.enableBlueTooth.value = enableBlueTooth
            if (enableBlueTooth) {
                initBle(ctx.getApplication, context, responseToClient)
            }
        }
    }

    // 查找默认打印机
    LaunchedEffect(Unit) {
        // The printer search runs once on entry, under the same version-dependent permission rule
        // as printing. Without the permission it returns before searching.
        val permission = ContextCompat.checkSelfPermission(
            context,
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                android.Manifest.permission.BLUETOOTH
            } else {
                android.Manifest.permission.BLUETOOTH_SCAN
            }
        )
        if (permission != PackageManager.PERMISSION_GRANTED) {
            return@LaunchedEffect
        }
        blueToothModel.findFirstAvailablePrinter()
    }

    // Barcodes are matched against good.uuid; an unknown code adds nothing and a warning says so.
    val scanBarcode: (String) -> Unit = { barcode ->
        Log.println(Log.INFO, "barcode", barcode)
        val good = goods.find { it.uuid == barcode }
        good?.let {
            calculateStorage(good.stock, good.ticketGoods ?: emptyList())
            // 当选中的是套装时, addTicketGood 也给对应的商品+上去
            ticketsModel.addTicketGood(good)
        } ?: useMessage(UseMessageParams(text = "未找到条码对应的商品: $barcode", type = SnackbarType.Warning))
    }

    // 摄像头扫码
    val qrScanner = useQrScanner(
        errMessage = useMessage,
        onResult = { scanResult -> scanBarcode(scanResult) },
    )

    // 扫码枪
    val barcodeScannerGun = useBarcodeScannerGun(
        onBarcodeScanned = { barcode -> scanBarcode(barcode) },
        enabled = true,
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("新单据")
                        // 切换页面布局
                        TooltipBox(
                            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(-70.dp),
                            tooltip = TicketsPageSingletons.switchLayoutTooltip,
                            state = rememberTooltipState(),
                        ) {
                            // Flips between "normal" and "side". switchLayout runs inside
                            // scopeNet, so the screen switches only after the preference write
                            // returns.
                            IconButton(
                                onClick = {
                                    val newLayout = if (layout.value == "normal") "side" else "normal"
                                    scopeNet {
                                        switchLayout(preferencesManager, newLayout, layout)
                                    }
                                    layoutToggle = !layoutToggle
                            }) {
                                // The icon reflects the current layout: decrease-indent in side
                                // layout, increase-indent otherwise.
                                Icon(
                                    if (layout.value == "side")
                                        Icons.AutoMirrored.Default.FormatIndentDecrease
                                    else
                                        Icons.AutoMirrored.Default.FormatIndentIncrease,
                                    null
                                )
                            }
                        }
                        // 打开摄像头扫码
                        TooltipBox(
                            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(-70.dp),
                            tooltip = TicketsPageSingletons.cameraScanTooltip,
                            state = rememberTooltipState(),
                        ) {
                            IconButton(onClick = { qrScanner.onClick() }, content = TicketsPageSingletons.cameraScanIcon)
                        }
                    }
                },
                modifier = Modifier
                    .zIndex(2f)
                    .shadow(2.dp),
                actions = {
                    Text(
                        "标签多选",
                        modifier = Modifier.padding(end = 6.dp),
                        fontSize = 4.em,
                    )
                    Switch(
                        checked = multipleTags,
                        onCheckedChange = { ticketsModel.switchMultipleTags() },
                        modifier = Modifier
                            .padding(end = 3.dp)
                            .scale(0.8f),
                    )
                }
            )
        },
        bottomBar = {
            Spacer(Modifier.height(ctx.outerPadding.calculateBottomPadding()))
        },
        snackbarHost = { snackIt() },
    ) { paddingValues ->
        barcodeScannerGun()
        // Vertical stack of the top tag area, the weighted middle row and the fixed 50 dp bottom
        // bar.
        Column {
            // 顶部
            if (layout.value == "normal") {
                // Normal layout uses a chip row. Its height adds 50 dp to the scaffold top
                // padding, and that padding pushes the chips below the app bar.
                LazyRow(
                    modifier = Modifier
                        .height(paddingValues.calculateTopPadding() + 50.dp)
                        .shadow(2.dp)
                        .padding(top = paddingValues.calculateTopPadding())
                        .background(smartTheme(MaterialTheme.colorScheme.surfaceContainerHigh, Color.White))
                        .zIndex(2f)
                        .fillMaxWidth(),
                    state = tagListState,
                ) {
                    // Index-based items: each key is the tag id, or the name when the id is null,
                    // and all chips share a null content type. The chip itself comes from
                    // tagItemContent.
                    items(tagList.size, TagKeyAt({ tag -> tag.id ?: tag.name }, tagList), TagContentTypeAt(NullContentType, tagList)) { index ->
                        tagItemContent(this, index)
                    }
                }
            } else {
                // Side layout keeps only the top padding here, because the tags move into TagList
                // on the left.
                Row(modifier = Modifier.padding(top = paddingValues.calculateTopPadding())) {
                }
            }
            // 中间
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 5.dp, vertical = 0.dp)
                    .weight(1f)
            ) {
                // 标签列表
                if (layout.value != "normal") {
                    TagList()
                }
                // GoodList gets 0.5f in normal layout, where TicketGoodList fills the rest, and 1f
                // in side layout, beside the 30% tag panel.
                GoodList(if (layout.value == "normal") 0.5f else 1f, layout.value)
                if (layout.value == "normal") {
                    TicketGoodList()
                }
            }
            // 底部
            Row(
                modifier = Modifier
                    .zIndex(2f)
                    .shadow(10.dp)
                    .height(50.dp)
                    .background(smartTheme(MaterialTheme.colorScheme.surfaceContainerHigh, Color.White))
                    .padding(start = 12.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 底部 左半部分
                Row(
                    modifier = Modifier.clickable {
                        // The cart sheet opens only in side layout, where the ticket lines are not
                        // otherwise on screen.
                        if (layout.value != "normal") {
                            cartModalShow = true
                        }
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (layout.value != "normal") {
                        Icon(
                            Icons.Default.ShoppingCart,
                            "购物车",
                            Modifier.padding(end = 8.dp),
                            MaterialTheme.colorScheme.primary,
                        )
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "总价:",
                            fontWeight = FontWeight.Bold,
                            fontSize = 4.em,
                            modifier = Modifier.padding(end = 4.dp)
                        )
                        // Each line's count times its good's price, summed; for example, 2 × 15
                        // and 1 × 8 give 38.
                        val totalPrice = goodsTicketGoods.sumOf { it.number * it.good.price }

                        AnimateText(
                            targetState = priceFormatNumber(totalPrice),
                            color = StaticColors.PriceHighlight.value,
                            fontSize = 7.em,
                            FontWeight.Bold,
                        )
                    }
                }
                // 底部 右半部分
                Row {
                    // 清除
                    ActionIconButtonSmall(
                        text = "重置",
                        icon = Icons.Default.Refresh,
                        type = ActionIconButtonSmallType.Warning,
                        onClick = { clearDialogVisible = true },
                    )
                    // 保存
                    ActionIconButtonSmall(
                        text = if (GlobalStore.printWhenCreatingTicket.value && printing.value) "打印中..." else "保存",
                        icon = Icons.AutoMirrored.Default.Send,
                        loading = GlobalStore.printWhenCreatingTicket.value && printing.value,
                        enabled = goodsTicketGoods.isNotEmpty() && !sendGoodsState.value
                            && (!GlobalStore.printWhenCreatingTicket.value || !printing.value),
                        onClick = { sendGoods() }
                    )
                }
            }
            Spacer(Modifier
                .height(ctx.outerPadding.calculateBottomPadding())
            )
        }
    }
    // Composed outside the Scaffold so the QR dialog started from the save snackbar can appear
    // over the whole page.
    ticketQrDialog()
    if (clearDialogVisible) {
        // Confirm calls reset on TicketsModel and then closes the dialog. Dismissing or cancelling
        // only closes it.
        AlertDialog(
            shape = RoundedCornerShape(6.dp),
            containerColor = smartTheme(MaterialTheme.colorScheme.surface, Color.White),
            onDismissRequest = { clearDialogVisible = false },
            title = TicketsPageSingletons.resetDialogTitle,
            text = TicketsPageSingletons.resetDialogText,
            confirmButton = {
                Button(
                    onClick = {
                        ticketsModel.reset()
                        clearDialogVisible = false
                    },
                    shape = RoundedCornerShape(4.dp),
                    content = TicketsPageSingletons.confirmButtonContent,
                )
            },
            dismissButton = {
                Button({ clearDialogVisible = false }, shape = RoundedCornerShape(4.dp), content = TicketsPageSingletons.cancelButtonContent)
            },
        )
    }
    if (cartModalShow) {
        // The bottom sheet only needs a way to close. The cart data comes from elsewhere, since
        // nothing else is passed in.
        CartBottomSheet(
            onDismiss = { cartModalShow = false }
        )
    }
}

/**
 * Composable lambdas held as object fields, so the same instances are passed on every
 * recomposition instead of being rebuilt.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal object TicketsPageSingletons {
  
  // Label before the colon, highlighted value after it.
  internal val saveSuccessMessage: @Composable (SnackbarData) -> Unit =
    { data: SnackbarData ->
      val spl = data.visuals.message.split(":")
      Text(
        text = spl[0] + if (!data.visuals.message.contains(":")) "" else ":",
        style = TextStyle(
              color = smartTheme(Color.White, Color.White),
              fontSize = 20.sp
            ),
      )
      if (spl.size > 1) {
        // For "保存成功, 单号:42", spl is ["保存成功, 单号", "42"]. The first Text shows the label with its
        // colon put back, and this one shows " 42" in bold. With no colon, only the whole message
        // appears; text after a second colon is not shown.
        Text(
          text = " " + spl[1],
          style = TextStyle(
                color = StaticColors.PriceHighlight.value,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
              ),
        )
      }
    }
  
  /**
   * Closes whichever snackbar the given host is showing. Passing the host state lets one instance
   * serve every message.
   */
  internal val snackbarDismissButton: @Composable (SnackbarHostState) -> Unit =
    { snackbarHostState: SnackbarHostState ->
      ActionIconButtonSmall(
        modifier = Modifier.padding(bottom = 6.dp),
        icon = Icons.Filled.Close,
        type = ActionIconButtonSmallType.Warning,
        shape = RoundedCornerShape(4.dp),
        onClick = {
          snackbarHostState.currentSnackbarData?.dismiss()
        },
      )
    }
  
  internal val switchLayoutText: @Composable () -> Unit =
    {
      Text(text = "切换布局")
    }
  
  /**
   * Plain tooltip for the layout button; the TooltipBox offsets it by -70 dp.
   */
  internal val switchLayoutTooltip: @Composable TooltipScope.() -> Unit =
    {
      PlainTooltip(content = switchLayoutText)
    }
  
  internal val cameraScanText: @Composable () -> Unit =
    {
      Text(text = "扫码入单(摄像头)")
    }
  
  internal val cameraScanTooltip: @Composable TooltipScope.() -> Unit =
    {
      PlainTooltip(content = cameraScanText)
    }
  
  /**
   * The content description gives the scan button a spoken label, because the icon has no text.
   */
  internal val cameraScanIcon: @Composable () -> Unit =
    {
      Icon(
        imageVector = TablerIcons.Scan,
        contentDescription = "摄像头扫码",
      )
    }
  
  /**
   * Confirm and cancel buttons share IconButtonContent, which takes a label and an icon.
   */
  internal val confirmButtonContent: @Composable RowScope.() -> Unit =
    {
      IconButtonContent("确认", Icons.Filled.Check)
    }
  
  internal val cancelButtonContent: @Composable RowScope.() -> Unit =
    {
      IconButtonContent("取消", Icons.Filled.Close)
    }
  
  internal val resetDialogTitle: @Composable () -> Unit =
    {
      Text(text = "重置")
    }
  
  internal val resetDialogText: @Composable () -> Unit =
    {
      Text(text = "确认要清空当前单据吗?")
    }
}

/**
 * Persists first and updates state only after the write returns. If editString throws, the
 * assignment never runs and the screen keeps its old layout.
 */
suspend fun switchLayout(
    preferencesManager: PreferencesManager,newLayout:String,layout: MutableState<String>,
){
    preferencesManager.editString(
        PreferencesKeys.SwitchLayout.value, newLayout
    )
    layout.value = newLayout
}

/**
 * Chip content for the normal-layout row, called by LazyRow with an item index. The tag lists
 * arrive as State, so reads happen at item composition.
 */
private class TagItemContent(
    private val items: List<Tag>,
    private val ticketsViewModel: TicketsModel,
    private val tagList: State<List<Tag>>,
    private val selectedTagList: State<List<Tag>>
) {
    /**
     * With 3 tags, index 2 matches lastIndex 2 and that chip gets 10 dp end padding. A tag listed
     * twice is found at its first index by indexOf, so that copy gets no end padding even when it
     * is last.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The item is read from the observed list, the one the row counts, not the copy taken when
        // this content was built: a layout pass can count new tags before the page recomposes.
        val item = tagList.value[index]
        // only the last chip in the row gets end padding
        val isLast = (tagList.value.indexOf(item) == (tagList.value.lastIndex))
        // remember keeps one ToggleTagAction per view model and tag, so the chip receives the same
        // onClick across recompositions. selected reads the observed selection list.
        InputChip(
            selected = selectedTagList.value.contains(item),
            onClick = remember(ticketsViewModel, item) { ToggleTagAction(ticketsViewModel, item) },
            label = TagChipLabel(item),
            modifier = Modifier.padding(start = 10.dp, end = if (isLast) 10.dp else 0.dp, top = 1.dp, bottom = 0.dp)
        )
    }
}

// Click on a tag chip: selects or deselects its tag.
private class ToggleTagAction(private val ticketsViewModel: TicketsModel, private val tag: Tag) : () -> Unit {
    override fun invoke() = ticketsViewModel.selectTag(tag)
}

// Label of a tag chip: the tag's name.
private fun TagChipLabel(tag: Tag): @Composable () -> Unit = { Text(tag.name) }

/**
 * Turns a per-tag key into the index-to-key function that LazyRow's count-based items needs,
 * reading the list captured at composition. For example, a tag with null id and name "A" yields
 * key "A". Lazy list keys must be unique, so two id-less tags sharing a name would clash.
 */
private class TagKeyAt(
    private val key: (Tag) -> Any,
    private val items: List<Tag>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/**
 * Same index adapter for content types, also reading the list captured at composition.
 */
private class TagContentTypeAt(
    private val contentType: (Tag) -> Any?,
    private val items: List<Tag>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Returns null for every tag, so all chips fall into one content type. Its Nothing? return lets it
 * stand where (Tag) -> Any? is expected.
 */
private object NullContentType : (Any) -> Nothing? { override fun invoke(value: Any): Nothing? = null }
