/*
 * Builds the goods screen in Jetpack Compose: a top bar whose actions depend on the selected tab
 * and on check mode, a goods tab and a discounts tab under it, sheets for scanning and for acting
 * on checked goods, and dialogs for the good form, the discount form, the goods QR code and Wi-Fi
 * or Bluetooth sync. The page and several of its lists and items ask viewModel() for GoodsModel,
 * TicketsModel and the other view models, so they share the instances held by the same owner.
 * GoodsModel's checked list and check-mode flag decide which actions appear. GoodsPage must
 * compose before the top-level helpers can show messages, because it stores the context's message
 * callback in the file-wide messager they call. Scan results pass through ParseResultTool, which
 * first tries the text as a goods QR list to sync and otherwise as the key of one good to check.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.BlueToothVM
import com.example.comiexhibitionhelper.data.model.BluetoothSyncVM
import com.example.comiexhibitionhelper.data.model.DiscountVM
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.SyncGood
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.data.model.WiFiSyncVM
import com.example.comiexhibitionhelper.service.DatabaseType
import com.example.comiexhibitionhelper.service.generateInboundBarCodeBitmap
import com.example.comiexhibitionhelper.service.generateInboundQrCodeBitmap
import com.example.comiexhibitionhelper.service.getGoodBarCodeTemplate
import com.example.comiexhibitionhelper.service.getGoodQrTemplate
import com.example.comiexhibitionhelper.service.saveQrCodeToGallery
import com.example.comiexhibitionhelper.ui.components.BluetoothSyncDialog
import com.example.comiexhibitionhelper.ui.components.GoodQrDialog
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.SyncDropdownMenu
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import com.example.comiexhibitionhelper.ui.components.WiFiSyncDialog
import com.example.comiexhibitionhelper.ui.components.requestPrinterPermissions
import com.example.comiexhibitionhelper.ui.components.useQrScanner
import com.example.comiexhibitionhelper.ui.components.useQrSelector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import com.example.comiexhibitionhelper.service.smartTheme
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import com.drake.net.scope.AndroidScope
import com.example.comiexhibitionhelper.data.model.GoodDto
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshBox
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshType
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Surface
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.example.comiexhibitionhelper.ui.components.ModalCard
import com.example.comiexhibitionhelper.ui.components.UserMessageWarning
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.State
import com.example.comiexhibitionhelper.service.priceFormat
import com.example.comiexhibitionhelper.ui.components.GoodImage
import com.example.comiexhibitionhelper.ui.components.RoundIcon
import com.example.comiexhibitionhelper.ui.components.RoundIconButton
import com.example.comiexhibitionhelper.ui.components.useAndroidScope
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Warehouse
import compose.icons.fontawesomeicons.solid.YenSign
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.res.painterResource
import com.example.comiexhibitionhelper.R
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.text.input.KeyboardType
import com.example.comiexhibitionhelper.data.model.Discount

/**
 * File-wide message callback for the top-level functions here, which have no access to the
 * composition's AppUIContext. It stays null until GoodsPage composes, and every caller goes
 * through ?.invoke or ?.let, so a message asked for before then is dropped without an error.
 */
private var messager: ((UseMessageParams) -> Job)? = null

/**
 * The goods screen. Its default context gives a fresh nav controller and zero padding, so it can
 * be called without one. All the dialogs and sheets are composed after the Scaffold and drawn only
 * while their flags are true.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GoodsPage(context: AppUIContext = AppUIContext(
    navController = rememberNavController(),
    innerPadding =  PaddingValues()
)) {
    // Used as the Context for the storage permission check and for saving bitmaps to the gallery.
    val ctx = LocalContext.current
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so these are the
    // same objects that the lists and items below get from their own viewModel() calls under that
    // owner.
    val blueToothVm: BlueToothVM = viewModel()
    val goodsModel: GoodsModel = viewModel()
    val discountVM: DiscountVM = viewModel()
    val ticketsModel: TicketsModel = viewModel()

    // Index of the selected tab: 0 is goods, 1 is discounts. contentRow writes it from the tab
    // row, and the top bar reads it to choose its actions.
    val selectedTab = remember { mutableStateOf(0) }

    // The page-level good form backs both the add dialog and the batch dialog below; each list
    // item builds its own form separately.
    val (goodForm, isOpenForm, resetGoodForm, setGoodForm) = goodFormModal()
    // setDiscountForm is handed to contentRow, where the discount list uses it to load a discount
    // into this form and open it for editing.
    val (discountForm, isOpenDiscountForm, resetDiscountForm, setDiscountForm) = discountFormModal()

    // Read through `by`, so these are plain values in this composition and changes to the flows
    // recompose the top bar.
    val checkedGoods by goodsModel.checkedList.collectAsState()
    val showCheckboxes by goodsModel.showCheckboxes.collectAsState()
    // The same two values as State, for the add request, which reads them again when it finishes.
    val checkedGoodsState = goodsModel.checkedList.collectAsState()
    val showCheckboxesState = goodsModel.showCheckboxes.collectAsState()

    // True when the form dialog is opened by the add button, false when it is opened by the batch
    // button; FormDialog receives it as its single-good flag.
    val singleGoodForm = remember { mutableStateOf(true) }
    // While true, GoodQrDialog shows the checked goods as a QR code.
    val showGoodQrDialog = remember { mutableStateOf(false) }
    // 底部 sheet：商品选中选项
    val showModalBottomSheet = remember { mutableStateOf(false) }
    // While true, the scan sheet offers the camera or a picture from the gallery.
    val showScanSheet = remember { mutableStateOf(false) }

    // Dialog显示状态
    val showWiFiSyncDialog = remember { mutableStateOf(false) }
    val showBluetoothSyncDialog =  remember { mutableStateOf(false) }
    // The two sync view models are only handed to their dialogs, which are composed while the
    // matching flag below is true.
    val wifiSyncViewModel: WiFiSyncVM = viewModel()
    val bluetoothSyncViewModel: BluetoothSyncVM = viewModel()

    // 待保存的商品入库信息
    val pendingInboundSaveInfo = remember { mutableStateOf<Triple<String, String, Boolean>?>(null) }

    // 请求存储权限的Launcher
    val saveStoragePermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // On a grant, the request saved before launch is replayed: the bitmap is generated
            // again from the stored triple and written to the gallery.
            pendingInboundSaveInfo.value?.let { (inboundNo, goodName, isBarcode) ->
                val bitmap = if (isBarcode) {
                    // The file name is a fixed prefix, the good name and the current time in
                    // milliseconds, so saving the same good twice gives two distinct names.
                    generateInboundBarCodeBitmap(inboundNo, goodName)
                } else {
                    generateInboundQrCodeBitmap(inboundNo, goodName)
                }
                // A null bitmap leaves nothing to save on this path.
                bitmap?.let { bmp ->
                    saveQrCodeToGallery(
                        context = ctx,
                        bitmap = bmp,
                        fileName = if (isBarcode) "入库条码_${goodName}_${System.currentTimeMillis()}"
                        else "入库二维码_${goodName}_${System.currentTimeMillis()}"
                    )
                }
                // Cleared after use, so a later grant from another request cannot replay this one.
                pendingInboundSaveInfo.value = null
            }
        } else {
            // On denial the user is told and the pending request is dropped.
            messager?.invoke(UseMessageParams("需要存储权限才能保存图片"))
            pendingInboundSaveInfo.value = null
        }
    }

    // 请求存储权限后保存入库信息的函数
    val requestStoragePermissionAndSaveInboundInfo: (String, String, Boolean) -> Unit = { inboundNo, goodName, isBarcode ->
        // Android 10 及以上无需存储权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        ) {
            // Reached at API 29 and above without asking anything, since the first part of the
            // condition is true there; below it, only when WRITE_EXTERNAL_STORAGE is already
            // granted.
            val bitmap = if (isBarcode) {
                generateInboundBarCodeBitmap(inboundNo, goodName)
            } else {
                generateInboundQrCodeBitmap(inboundNo, goodName)
            }
            // A null result means generation failed; the message names the barcode or the QR code
            // according to the flag.
            if (bitmap != null) {
                saveQrCodeToGallery(
                    context = ctx,
                    bitmap = bitmap,
                    fileName = if (isBarcode) "入库条码_${goodName}_${System.currentTimeMillis()}"
                    else "入库二维码_${goodName}_${System.currentTimeMillis()}"
                )
            } else {
                messager?.invoke(
                    UseMessageParams(if (isBarcode) "生成条码失败" else "生成二维码失败")
                )
            }
        } else {
            // 请求权限
            pendingInboundSaveInfo.value = Triple(inboundNo, goodName, isBarcode)
            // The triple is stored before launch, and the launcher's callback reads it back when
            // the result arrives.
            saveStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    // 保存入库二维码
    val onSaveInboundQrCode: (String, String) -> Unit = { inboundNo, goodName ->
        requestStoragePermissionAndSaveInboundInfo(inboundNo, goodName, false)
    }

    // Reassigned on every composition, so the helpers always call the current context's
    // useMessage.
    messager = context.useMessage
    // Discount code outside this page sends its messages through the same context callback.
    setDiscountMessager { params -> context.useMessage(params) }
    // 接收扫描结果
    val onResultParsed: (String) -> Unit = {
        result ->
        val info = ParseResultTool.parseQrCodeResult(result, goodsModel, ticketsModel)
        if (info == null) ParseResultTool.checkGoodByKey(result, goodsModel)
    }

    // The camera scanner and the gallery selector hand their text to the same parser, so both
    // sources give the same results: a goods QR list is synced, anything else is looked up as one
    // good's key.
    val (renderQRModal) = useQrScanner(messager) { res -> onResultParsed(res) }
    val (renderQRSelector) = useQrSelector(messager) { res -> onResultParsed(res) }
    // The import callback sits on the goods tab's top bar; the export callback is an entry in the
    // action sheet.
    val (importCsv, exportCsv) = useCsv(messager)

    // The block picks the good the same way as the action sheet: the only checked good, or else
    // the first checked good with set ids. With goods A (no set ids) and B (set ids) checked, B is
    // printed. The print then runs on Dispatchers.IO through Net's scope.
    val printGoodQr = requestPrinterPermissions {
        val good = if (checkedGoods.size == 1) checkedGoods.first()
        else checkedGoods.firstOrNull { !it.setIds.isNullOrEmpty() }
        val goodQrTemplate = getGoodQrTemplate(good as Good)
        scope(Dispatchers.IO) {
            blueToothVm.print(goodQrTemplate, context)
        }
    }

    // Same choice of good as the QR print, but the template is the good's barcode.
    val printGoodBarCode = requestPrinterPermissions {
        val good = if (checkedGoods.size == 1) checkedGoods.first()
        else checkedGoods.firstOrNull { !it.setIds.isNullOrEmpty() }
        val goodBarCodeTemplate = getGoodBarCodeTemplate(good as Good)
        scope(Dispatchers.IO) {
            blueToothVm.print(goodBarCodeTemplate, context)
        }
    }

    // Only the scan button's tooltip uses this state; the other tooltips use rememberTooltipState.
    val tooltipState = TooltipState(initialIsVisible = false, isPersistent = false)

    // The top bar's action groups are separate AnimatedVisibility blocks, so each one fades in or
    // out on its own as the tab, check mode and selection change.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("商品") },
                modifier = Modifier.shadow(6.dp),
                actions = {
                    AnimatedVisibility(visible = selectedTab.value == 0 && !showCheckboxes) {
                        // CSV import, shown only on the goods tab outside check mode.
                        Row {
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(spacingBetweenTooltipAndAnchor = (-70).dp),
                                tooltip = { PlainTooltip { Text("导入CSV") } },
                                state = rememberTooltipState()
                            ) {
                                IconButton(onClick = {
                                    importCsv()
                                }) {
                                    Icon(
                                        imageVector = Icons.Default.AddCircle,
                                        contentDescription = "导入CSV",
                                    )
                                }
                            }
                        }
                    }

                    AnimatedVisibility(visible = checkedGoods.size > 0) {
                        // The more-actions button is shown whenever at least one good is checked;
                        // it opens the action sheet.
                        Row {
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(spacingBetweenTooltipAndAnchor = (-70).dp),
                                tooltip = { PlainTooltip { Text("更多操作") } },
                                state = rememberTooltipState()
                            ) {
                                IconButton(onClick = {
                                    showModalBottomSheet.value = true
                                }) {
                                    Icon(
                                        imageVector = Icons.Default.MoreVert,
                                        contentDescription = "更多操作",
                                    )
                                }
                            }
                        }
                    }

                    // 多选且都不是组合商品时可批量设置
                    AnimatedVisibility(visible = checkedGoods.size > 1 && checkedGoods.all { it.setIds.isNullOrEmpty() }) {
                        // Batch setting needs two or more checked goods with no set ids among
                        // them; a single good is edited from its own item instead.
                        Row {
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(spacingBetweenTooltipAndAnchor = (-70).dp),
                                tooltip = { PlainTooltip { Text("批量设置") } },
                                state = rememberTooltipState()
                            ) {
                                // Switches the shared form dialog to batch mode before opening it;
                                // the isNotEmpty check keeps it closed if the selection emptied
                                // meanwhile.
                                IconButton(onClick = {
                                    singleGoodForm.value = false
                                    if (checkedGoods.isNotEmpty()) isOpenForm.value = true
                                }) {
                                    Icon(
                                        imageVector = Icons.Default.Edit,
                                        contentDescription = "批量设置",
                                    )
                                }
                            }
                        }
                    }

                    if (GlobalStore.databaseType.value == DatabaseType.Local.value && selectedTab.value == 0) {
                        // Sync is offered only for the local database and only on the goods tab.
                        // The trailing lambda shows a warning that Bluetooth permission is needed
                        // for Bluetooth sync.
                        SyncDropdownMenu(
                            onWiFiSync = {
                                showWiFiSyncDialog.value = true
                            },
                            onBluetoothSync = {
                                showBluetoothSyncDialog.value = true
                            }
                        ) {
                            messager?.invoke(UseMessageParams("需要蓝牙权限才能使用蓝牙同步功能", type = SnackbarType.Warning))
                        }
                    }

                    AnimatedVisibility(visible = selectedTab.value == 0 && !showCheckboxes) {
                        // Scan and add share the goods tab, outside check mode, with the import
                        // button.
                        Row {
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(spacingBetweenTooltipAndAnchor = (-70).dp),
                                tooltip = { PlainTooltip { Text("扫码") } },
                                state = tooltipState
                            ) {
                                IconButton(onClick = {
                                    showScanSheet.value = true
                                }) {
                                    Icon(
                                        imageVector = Icons.Default.Search,
                                        contentDescription = "扫码",
                                    )
                                }
                            }
                            // The add button opens the same form dialog in single mode.
                            IconButton(onClick = {
                                singleGoodForm.value = true
                                isOpenForm.value = true
                            }) {
                                Icon(
                                    imageVector = Icons.Default.Add,
                                    contentDescription = "新增",
                                )
                            }
                        }
                    }

                    AnimatedVisibility(visible = showCheckboxes) {
                        // In check mode the top bar shows a menu to check all goods or to leave
                        // check mode.
                        Row {
                            // Local to this Row, so the menu starts closed each time check mode is
                            // entered again.
                            var menuExpanded by remember { mutableStateOf(false) }
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(spacingBetweenTooltipAndAnchor = (-70).dp),
                                tooltip = { PlainTooltip { Text("选择") } },
                                state = rememberTooltipState()
                            ) {
                                IconButton(onClick = {
                                    menuExpanded = true
                                }) {
                                    Icon(
                                        imageVector = Icons.Default.MoreVert,
                                        contentDescription = "选择",
                                    )
                                }
                                DropdownMenu(
                                    expanded = menuExpanded,
                                    onDismissRequest = { menuExpanded = false }
                                ) {
                                    DropdownMenuItem(
                                        text = { Text("全选") },
                                        onClick = {
                                            goodsModel.checkAll()
                                            menuExpanded = false
                                        }
                                    )
                                    DropdownMenuItem(
                                        text = { Text("取消选择") },
                                        onClick = {
                                            goodsModel.exitCheckMode()
                                            menuExpanded = false
                                        }
                                    )
                                }
                            }
                        }
                    }

                    AnimatedVisibility(visible = selectedTab.value == 1) {
                        Row {
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(spacingBetweenTooltipAndAnchor = (-70).dp),
                                tooltip = { PlainTooltip { Text("新增折扣") } },
                                state = rememberTooltipState()
                            ) {
                                // The form is reset before opening; otherwise an id left by an
                                // earlier edit would make submitDiscount update that discount
                                // instead of adding a new one.
                                IconButton(onClick = {
                                    resetDiscountForm()
                                    isOpenDiscountForm.value = true
                                }) {
                                    Icon(
                                        imageVector = Icons.Default.Add,
                                        contentDescription = "新增折扣",
                                    )
                                }
                            }
                        }
                    }
                }
            )
        }
    ) { innerPadding ->
        contentRow(selectedTab, context, discountVM, setDiscountForm, innerPadding)
    }

    // The scan sheet's content gets the sheet's ColumnScope and closes the sheet itself after
    // either choice.
    if (showScanSheet.value) {
        ModalBottomSheet(
            onDismissRequest = {
                showScanSheet.value = false
            },
        ) {
            sheetContent(renderQRModal, renderQRSelector, showScanSheet, this)
        }
    }
    if (showModalBottomSheet.value) {
        ModalBottomSheet(
            onDismissRequest = {
                showModalBottomSheet.value = false
            },
        ) {
            // The action sheet receives the print handlers, the two save callbacks and the export;
            // each entry hides the sheet.
            bottomSheetItems(
                printGoodBarCode,
                printGoodQr,
                checkedGoods,
                onSaveInboundQrCode,
                requestStoragePermissionAndSaveInboundInfo,
                exportCsv,
                showModalBottomSheet,
                showGoodQrDialog,
                this
            )
        }
    }
    if(showGoodQrDialog.value) {
        // Builds the QR payload from the checked goods: tag objects become their names, null tags
        // become an empty list, and the list is sorted by id, so checked ids 5 then 2 are sent as
        // 2, 5.
        val syncGoods = checkedGoods.map {
            g ->
            SyncGood(
                id = g.id,
                name = g.name,
                price = g.price,
                stock = g.stock,
                tags = g.tags?.map { tag -> tag.name } ?: emptyList(),
                setIds = g.setIds,
                remark = g.remark,
                uuid = g.uuid
            )
        }.sortedBy { it.id }
        GoodQrDialog(
            syncGoods = syncGoods,
            onDismissRequest = {
                showGoodQrDialog.value = false
            }
        )
    }

    // 新增修改表格数据
    FormDialog(
        GoodFormModalReturn(goodForm, isOpenForm, resetGoodForm, setGoodForm),
        ticketsModel,
        singleGoodForm.value
    ) { buildAddGoodRequest(goodsModel, goodForm, showCheckboxesState, checkedGoodsState, resetGoodForm, isOpenForm, ticketsModel) }

    // Submitting validates the discount form and then adds or updates the discount.
    DiscountFormDialog(DiscountFormModalReturn(discountForm, isOpenDiscountForm, resetDiscountForm, setDiscountForm)) {
        submitDiscount(discountForm, discountVM, resetDiscountForm, isOpenDiscountForm)
    }

    // Composed only while open. In check mode the checked goods are synced, otherwise the whole
    // list; with check mode on and nothing checked, the list passed is empty.
    if (showWiFiSyncDialog.value) {
        val checkedList by goodsModel.checkedList.collectAsState()
        val goodList by goodsModel.goodList.collectAsState()
        // 根据是否选中状态来决定传递的商品列表
        val goodsToPass: List<Good> = if (showCheckboxes) checkedList else goodList
        WiFiSyncDialog(
            syncViewModel = wifiSyncViewModel,
            goodsModel = goodsModel,
            ticketsModel = ticketsModel,
            goodsToSync = goodsToPass,
            onDismiss = { showWiFiSyncDialog.value = false }
        )
    }

    // Same choice of goods as the Wi-Fi dialog, for Bluetooth sync.
    if (showBluetoothSyncDialog.value) {
        val checkedList by goodsModel.checkedList.collectAsState()
        val goodList by goodsModel.goodList.collectAsState()
        // 根据是否选中状态来决定传递的商品列表
        val goodsToPass: List<Good> = if (showCheckboxes) checkedList else goodList
        BluetoothSyncDialog(
            syncViewModel = bluetoothSyncViewModel,
            goodsModel = goodsModel,
            ticketsModel = ticketsModel,
            goodsToSync = goodsToPass,
            onDismiss = { showBluetoothSyncDialog.value = false }
        )
    }

}

// The body under GoodsPage's top bar; innerPadding is that Scaffold's inner padding.
@Composable
private fun contentRow(
    // This holds the selected tab index, 0 or 1. It must stay within the two tabs, since
    // `PrimaryTabRow` uses it as `selectedTabIndex`; the top bar reads it too.
    selectedTab: MutableState<Int>,
    context: AppUIContext,
    vm: DiscountVM = viewModel(),
    // Handed to the discount list: it fills the page's discount form with a discount and opens it.
    onDiscountEvent: (Discount) -> Unit,
    innerPadding: PaddingValues,
) {
        // Page body: a header strip, a tab row and a crossfaded list below it, plus a bottom strip.
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // This empty strip takes the Scaffold's top padding as its height, because the Column
            // does not apply `innerPadding`. It paints that inset area white above the tabs.
            Row(
                modifier = Modifier
                    .height(innerPadding.calculateTopPadding())
                    .background(Color.White)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
            ) {
            }
            // Each tab writes its index into the shared state, which also moves the indicator and
            // switches the list below.
            PrimaryTabRow(
                selectedTabIndex = selectedTab.value,
                containerColor = smartTheme(MaterialTheme.colorScheme.surfaceContainerHigh,Color.White)
            ) {
                Tab(
                    selected = selectedTab.value == 0,
                    onClick = {
                        selectedTab.value = 0
                    },
                    modifier = Modifier.height(40.dp),
                    content = GoodsPageSingletons.goodsEditTab
                )
                Tab(
                    selected = selectedTab.value == 1,
                    onClick = {
                        selectedTab.value = 1
                    },
                    modifier = Modifier.height(40.dp),
                    content = GoodsPageSingletons.discountEditTab
                )
            }
            // weight(1f) gives this row all the height left between the tab row and the bottom
            // strip.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 10.dp, vertical = 0.dp),
                horizontalArrangement = Arrangement.Start,
            ) {

                // Keyed on the tab index, so switching tabs fades the old list out while the new
                // one fades in.
                Crossfade(
                    targetState = selectedTab.value,
                    label = "goodsPageCrossfade",
                ) { targetState ->
                    if(targetState==0)
                        // The goods list gets its view model by itself, so nothing from this page
                        // is passed in.
                        GoodManageList()
                    else{
                        // The discount list receives the page's DiscountVM and the hook that fills
                        // and opens the page's discount form.
                        DiscountManageList(vm, onDiscountEvent)
                    }
                }
            }
            // The bottom strip's height comes from `context.outerPadding`, not from the Scaffold's
            // `innerPadding`. This reserves the space that the outer container insets at the bottom.
            Row(
                modifier = Modifier
                    .height(context.outerPadding.calculateBottomPadding())
                    .background(Color.White)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
            ) {

            }

        }
}

// Saves the edited form to the good, then refreshes tags, tickets and statistics
private fun updateGoodScope(
    model: GoodsModel,
    good: Good,
    form: GoodForm,
    onUpdated: () -> Unit,
    visible: MutableState<Boolean>,
    ticketsModel: TicketsModel,
    statistics: Statistics,
): AndroidScope = model.updateGood(
    good.id,
    GoodDto(
        name = form.name.value,
        price = form.price.value.text.toDoubleOrNull() ?: 0.0,
        remark = form.remark.value,
        tags = form.tags.map { it.name },
        stock = form.stock.value.text.toIntOrNull() ?: 0,
        uuid = form.uuid.value,
        img = form.img.value,
    )
) {
    // This block is passed to updateGood, after the dto has been built with an unparseable price
    // read as 0.0 and an unparseable stock read as 0. onUpdated runs before the dialog is hidden,
    // so a callback that reopens the dialog, as the card item's onEdited does through editGood,
    // still leaves it closed.
    onUpdated()
    visible.value = false
    ticketsModel.getTagList()
    ticketsModel.reset()
    // Statistics reload their ticket list after an edit; the delete path below does not touch
    // statistics.
    statistics.getTicketList()
    messager?.invoke(UseMessageParams("\u5546\u54c1\u5df2\u66f4\u65b0", 180.dp))
}

// Deletes the good, then refreshes tags and tickets
private fun deleteGoodScope(
    model: GoodsModel,
    good: Good,
    visible: MutableState<Boolean>,
    ticketsModel: TicketsModel,
): AndroidScope = model.deleteGood(good.id) {
    // visible here is the delete confirmation flag, so clearing it closes that dialog; tags and
    // tickets are then reloaded.
    visible.value = false
    ticketsModel.getTagList()
    ticketsModel.reset()
    messager?.invoke(UseMessageParams("\u5546\u54c1\u5df2\u5220\u9664", 180.dp))
}

/**
 * Goods list shown on the goods tab, with pull to refresh. It takes no arguments and gets
 * GoodsModel itself, so it shares the page's check mode and checked list.
 */
@Composable
fun GoodManageList() {
    val model = viewModel<GoodsModel>()
    // The list state lives in the view model, so the scroll position survives while this list is
    // out of composition, for example on the discounts tab.
    val goodListState = model.goodListState
    val goodList = model.goodList.collectAsState()
    val checkMode = model.showCheckboxes.collectAsState()

    // The refresh callback: unload ends the refresh indicator and is passed both as the load's
    // finish callback and to finally. It is remembered on the model, so its identity holds across
    // recompositions.
    val loadGoodList = remember<(unload: () -> Unit) -> Unit>(model) {
        { unload ->
            model.getGoodList { unload() }.finally { unload() }
        }
    }
    SwipeRefreshBox(
        onRefresh = loadGoodList,
        type = SwipeRefreshType.Rolling,
    ) {
        // Keyed on the State object rather than its value; the lambda reads goodList.value when
        // the LazyColumn runs it, so it still sees the current list.
        val items = remember(goodList) {
            fun LazyListScope.() {
                goodList.value.let { list ->
                    val itemContent = GoodManageListItemContent(list, model, checkMode)
                    // Keys are the goods' ids, so an item's remembered state follows its good when
                    // the list is reloaded or reordered.
                    items(
                        list.size,
                        GoodManageListItemKey({ _, good -> (good as Good).id }, list),
                        GoodManageListContentType(list),
                    ) { index -> itemContent(this, index) }
                }
            }
        }
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(),
            state = goodListState,
            content = items,
        )
    }
}

/**
 * A list item with a name, price, sold count and description, and edit and delete buttons. Editing
 * uses its own good form in a ModalCard.
 */
@Composable
fun GoodManageListItem(
    good: Good,
) {
    val goodsModel: GoodsModel = viewModel()
    val ticketsModel: TicketsModel = viewModel()
    val statisticsModel: Statistics = viewModel()

    // Shows the edit modal; separate from the form's own visibility flag, which updateGoodScope
    // clears on success.
    val showEditModal = remember { mutableStateOf(false) }
    // Destructured by position: goodFormModal returns the form, its visibility, its reset and its
    // fill, in that order.
    val (
        goodForm,
        goodFormVisible,
        resetGoodForm,
        fillGoodForm
    ) = goodFormModal()

    val showCheckboxes by goodsModel.showCheckboxes.collectAsState()

    // A long press toggles check mode for the whole list; a plain tap does nothing.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = LocalIndication.current,
                // 长按切换多选模式
                onLongClick = {
                    goodsModel.triggerCheckboxes()
                },
                onClick = {},
            ),
        shape = RoundedCornerShape(4.dp),
        color = smartTheme(
            MaterialTheme.colorScheme.surface,
            Color.White
        ),
        shadowElevation = 3.dp,

        ) {
        Row(
            modifier = Modifier
                .padding(15.dp, 10.dp, 0.dp, 10.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,

            ) {
            // 左侧
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,


                ) {
                // The box is drawn only in check mode.
                if (showCheckboxes) {
                    Checkbox(
                        checked =  true,
                        onCheckedChange = {},
                    )
                }

                Column() {
                    Row(
                        modifier = Modifier
                            .padding(0.dp, 0.dp, 0.dp, 5.dp)
                            .widthIn(max = 150.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "${good.name}",
                            style = TextStyle(
                                fontSize = 20.sp,
                                fontFamily = FontFamily.Default,
                                fontWeight = FontWeight.Bold,
                                color = smartTheme(MaterialTheme.colorScheme.onPrimary, Color.Black)
                            ),
                            textAlign = TextAlign.Left
                        )
                    }

                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,


                        ) {
                        // priceText comes from the model as display text; the form uses the
                        // numeric price.
                        Text(
                            text = good.priceText,
                            style = TextStyle(
                                fontSize = 16.sp,
                                fontFamily = FontFamily.Default,
                                color = smartTheme(MaterialTheme.colorScheme.onPrimaryContainer, Color.Black)
                            )
                        )
                        // The sold count line is shown only when purchaseCount is not null.
                        good.purchaseCount?.let {
                            Text(
                                text = "（共卖出${it}件）",
                                modifier = Modifier.padding(5.dp, 0.dp, 0.dp, 0.dp),
                                style = TextStyle(
                                    fontSize = 14.sp,
                                    fontFamily = FontFamily.Default,
                                    color = smartTheme(MaterialTheme.colorScheme.onPrimaryContainer, Color.Black)
                                )
                            )
                        }
                    }

                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The description is cut to two lines and 250 dp, with an ellipsis.
                        Text(
                            text = good.describe,
                            modifier = Modifier
                                .padding(0.dp, 10.dp, 0.dp, 5.dp)
                                .widthIn(max = 250.dp),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = TextStyle(
                                fontSize = 12.sp,
                                fontFamily = FontFamily.Default,
                                color = smartTheme(MaterialTheme.colorScheme.secondary, Color.Black)
                            )
                        )
                    }

                }

            }


            // 右侧
            Box(
                modifier = Modifier
                    .wrapContentSize(Alignment.TopEnd)
                    .padding(0.dp)

            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The form is filled from this good before the modal opens, so the fields show
                    // its current values.
                    IconButton(
                        onClick = { fillGoodForm(good); showEditModal.value = true }
                    ) {
                        Icon(
                            modifier = Modifier.padding(15.dp, 0.dp, 0.dp, 0.dp),
                            imageVector = Icons.Filled.Edit,
                            contentDescription = "Edit",
                            tint = smartTheme(MaterialTheme.colorScheme.onPrimary, Color.Black)
                        )
                    }

                    // When the good has sales above zero, the tap shows a warning.
                    IconButton(
                        onClick = {
                            if (good.purchaseCount > 0) {
                                messager?.let { it(UserMessageWarning("该商品已售出无法删除")) }
                            }
                        },
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Delete,
                            contentDescription = "Delete",
                            tint = smartTheme(MaterialTheme.colorScheme.onError, Color.Red)
                        )
                    }
                }
            }


        }
        Box(
            modifier = Modifier
                .fillMaxWidth(),
        ) {
            if (showEditModal.value) {
                ModalCard(
                    title = "编辑商品",
                    onConfirm = {
                        if (goodForm.name.value.isNotEmpty() && goodForm.price.value.text.toDoubleOrNull() != null) {
                            // The request is built from the form before the modal is hidden, so
                            // the form state is still in place.
                            updateGoodScope(goodsModel, good, goodForm, resetGoodForm, goodFormVisible, ticketsModel, statisticsModel)
                            // Hides the modal right away; the form's own visibility is cleared
                            // later by updateGoodScope.
                            showEditModal.value = false
                        } else {
                            messager?.let { it(UserMessageWarning("表单存在错误，请检查")) }
                        }
                    },
                    onCancel = {
                        showEditModal.value = false
                    },
                    confirmButtonText = "编辑",
                    content = getTicketModalContent(message = "", submitType = "EDIT", form = goodForm)
                )
            }
        }
    }
}

// One item of the goods list: picture, name, price and stock, the check box
// or the edit and delete buttons, plus the form dialog and the delete dialog.
@Composable
internal fun GoodManageListItemWithCheck(
    good: Good,
    goodsModel: GoodsModel,
    confirmEdit: (Good) -> Unit,
    checkMode: State<Boolean> = remember { mutableStateOf(false) }
) {
    // The item's own form, filled from this good and rebuilt when a different good arrives.
    val form = rememberForm { good }
    // open drives this item's FormDialog; openConfirm drives the delete dialog.
    val open = remember { mutableStateOf(false) }
    val openConfirm = remember { mutableStateOf(false) }
    val ticketsModel = rememberTicketsModel()
    val statistics = rememberStatistics()
    // Fills this item's form from the good and opens its dialog, then tells the caller.
    val editGood: (Good) -> Unit = remember(confirmEdit, form) {
        { g ->
            form.fillFrom(g)
            // open is set after the form is filled, so the dialog's first frame already shows this
            // good's values; the caller is told last.
            open.value = true
            // confirmEdit is the caller's hook and receives the good being edited.
            confirmEdit(g)
        }
    }
    // Remembered on editGood and good, so FormDialog gets the same lambda instance until one of
    // them changes.
    val onEdited: () -> Unit = remember(editGood, good) {
        {
            editGood(good)
        }
    }


    // Tapping the card edits the good, like the edit button; a long press toggles check mode for
    // the list.
    RootSurface(
        shape = CardDefaults.shape,
        onClick = {
            editGood(good)
        },
        // 长按切换多选模式
        onLongClick = { goodsModel.triggerCheckboxes() }
    ) {

        Row(
            modifier = Modifier.fillMaxWidth(), //布局占满父组件
            verticalAlignment = Alignment.CenterVertically
        ) {

            // The picture takes 80 dp on the left only when the good has an image path.
            if (!good.img.isNullOrEmpty()) {
                GoodImage(
                    good.img,
                    size = 80.dp,
                    cornerRadius = 8.dp,
                    modifier = Modifier.padding(end = 12.dp)
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(start = 6.dp, top = 6.dp, bottom = 6.dp),
                horizontalAlignment = Alignment.Start
            ) {

                Text(
                    good.name,
                )
                Spacer(modifier = Modifier.height(6.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The price takes half the width, leaving the other half to the stock.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth(.5f)
                    ) {
                        RoundIcon(
                            icon = FontAwesomeIcons.Solid.YenSign,
                            colorBefore = Color(0xFFff8f79)
                        )
                        Text(
                            priceFormat(good.price),
                            modifier = Modifier.padding(start = 4.dp)
                        )
                    }
                    // Stock is shown only for goods without set ids.
                    if (good.setIds.isNullOrEmpty()) {

                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth(1f)
                        ) {
                            RoundIcon(
                                icon = FontAwesomeIcons.Solid.Warehouse,
                                colorBefore = Color(0xFFff8f79)
                            )
                            Text(
                                good.stock.toString(),
                                modifier = Modifier.padding(start = 4.dp)
                            )

                        }
                    }

                }
            }
            // requiredWidth keeps this slot at 85 dp whether it holds the check box or the two
            // buttons, so the name column keeps its width when check mode toggles.
            Row(
                Modifier
                    .padding(end = 6.dp)
                    .requiredWidth(85.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AnimatedVisibility(
                    visible = checkMode.value
                ) {
                    // The box reads whether this good is checked from the model each time it
                    // composes; the change handler is remembered per model and good.
                    Checkbox(
                        checked = goodsModel.ifChecked(good),
                        onCheckedChange = remember(goodsModel, good) {
                            { checked: Boolean ->
                                goodsModel.check(checked, good)
                            }
                        },
                        modifier = Modifier
                            .padding(start = 30.dp)
                    )
                }
                AnimatedVisibility(
                    visible = !checkMode.value
                ) {
                    Row(
                        Modifier,
                        verticalAlignment = Alignment.Top
                    ) {
                        RoundIconButton(Icons.Default.Edit, onClick = remember(editGood, good) {
                            {
                                editGood(good)
                            }
                        }
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        // Delete only opens the confirmation dialog; nothing is removed until it
                        // is confirmed.
                        RoundIconButton(
                            Icons.Default.Delete,
                            color = Color.LightGray.smartTheme(Color.Gray), onClick = remember {
                                {
                                    openConfirm.value = true
                                }
                            }
                        )
                    }
                }
            }


        }
        // The positional slots are form, visibility, reset and fill, so the reset slot gets
        // onEdited: resetting refills the form from this good instead of clearing it. The dialog
        // is in single-good mode only for goods without set ids, and submitting calls
        // updateGoodScope.
        FormDialog(
            GoodFormModalReturn(form, open, onEdited, confirmEdit),
            ticketsModel,
            good.setIds.isNullOrEmpty(),
            remember(goodsModel, good, form, onEdited, open, ticketsModel, statistics) {
                {
                    updateGoodScope(goodsModel, good, form, onEdited, open, ticketsModel, statistics)
                }
            }
        )

        // Composed only while the delete dialog is open, so the delete scope is built only then.
        if (openConfirm.value) {
            // state is read as the running flag, which disables the confirm button while it is
            // true; run starts the delete.
            val (state, run) = useAndroidScope(remember(goodsModel, good, ticketsModel) {
                {
                    deleteGoodScope(
                        good = good,
                        model = goodsModel,
                        ticketsModel = ticketsModel,
                        visible = openConfirm
                    )
                }
            })
            // Confirm is enabled only when the good has no ticket goods and no delete is running.
            AlertDialog(
                containerColor = MaterialTheme.colorScheme.surface.smartTheme(Color.White),
                onDismissRequest = remember {
                    {
                        openConfirm.value = false
                    }
                },
                confirmButton = {
                    androidx.compose.material3.Button(
                        onClick = remember(run) { { run() } },
                        shape = RoundedCornerShape(4.dp),
                        enabled = good.ticketGoods.isNullOrEmpty() && !state.value
                    ) { Text(text = "确定") }
                },
                dismissButton = {
                    androidx.compose.material3.Button(
                        onClick = remember { {
                            // Cancel only closes the dialog.
                            openConfirm.value = false
                        } },
                        shape = RoundedCornerShape(4.dp)
                    ) { Text(text = "取消") }
                },
                title = {
                    Text(text = "提示")
                },
                text = {
                    Column {
                    Text(
                        text = "是否删除",
                    )
                    // Shown for a good that is already on a ticket, whose confirm button is disabled.
                    if (!good.ticketGoods.isNullOrEmpty()) GoodsPageSingletons.deleteGoodsWarningText()
                    }
                },
                shape = RoundedCornerShape(6.dp)
            )
        }

    }
}

/**
 * Goods list backed by a passed-in model, with pull to refresh driven by useGoodsList; setting
 * goodsRequest to true reloads it.
 */
@Composable
fun GoodManageList(
    goodsModel: GoodsModel,
    confirmEdit: (Good) -> Unit,
    goodsRequest: MutableState<Boolean>
) {


    val (loading, getGoodsList) = useGoodsList(goodsModel, goodsRequest)
    // Remembered here rather than in the model, so the scroll position resets when this list
    // leaves composition.
    val scrollState = rememberLazyListState();
    SwipeRefresh(
        loading = loading,
        load = getGoodsList,
        scrollState = scrollState,
        modifier = Modifier.padding(all = 15.dp)
    ) {
        // Keyed by good id, so an item's remembered form and dialogs stay with the same good after
        // a reload.
        items(goodsModel.getGoodsList().size, key = {
            goodsModel.getGoodsList()[it].id
        }) {
            // No checkMode is passed, so each item uses its default state, which is false and
            // never written: the edit and delete buttons always show and the check box never does.
            GoodManageListItemWithCheck(goodsModel.getGoodsList()[it], goodsModel, confirmEdit)
        }
    }


}

/**
 * Same list as the overload above, but the caller's checkMode decides whether items show check
 * boxes or buttons.
 */
@Composable
fun GoodManageListWithCheck(
    goodsModel: GoodsModel,
    confirmEdit: (Good) -> Unit,
    checkMode: State<Boolean>,
    goodsRequest: MutableState<Boolean>
) {

    val (loading, getGoodsList) = useGoodsList(goodsModel, goodsRequest)

    val scrollState = rememberLazyListState();
    SwipeRefresh(
        loading = loading,
        load = getGoodsList,
        scrollState = scrollState,
        modifier = Modifier.padding(all = 15.dp)
    ) {
        // No key is given, so items are matched by position and an item's remembered state stays
        // at its index when the list changes.
        items(goodsModel.getGoodsList().size) {
            GoodManageListItemWithCheck(
                goodsModel.getGoodsList()[it],
                goodsModel,
                confirmEdit,
                checkMode
            )
        }
    }


}

/**
 * Syncs goods from scanned QR text; a null scan is sent as an empty string.
 */
private fun syncGoodsFromQr(
    goodsModel: GoodsModel,
    ticketsModel: TicketsModel,
    scanned: String?,
) {
    // The current tag names are passed so the sync can tell existing tags from new ones. On
    // success the goods and tags are reloaded and the tickets model is reset; on failure only a
    // message is shown.
    goodsModel.syncGoodsViaQr(
        data = scanned.orEmpty(),
        existTags = ticketsModel.fullTagList.value.map { it.name },
        onError = {
            messager?.invoke(
                UseMessageParams(
                    "解析失败，数据格式不正确或内容过密",
                )
            )
        },
        onSuccess = {
            messager?.invoke(
                UseMessageParams(
                    "同步商品成功",
                )
            )

            goodsModel.getGoodList()
            ticketsModel.getTagList()
            ticketsModel.reset()
        },
    )
}

/**
 * Moves from the goods selector to the next sheet, but only when no selected good has set ids.
 */
private fun confirmSelectionWithoutSets(
    showSelector: MutableState<Boolean>,
    showStaffSheet: MutableState<Boolean>,
    selectedGoods: State<SnapshotStateList<Good>>,
) {
    val validationError = "选择的商品中含有套装"
    // Sequence.forEach is inline, so the bare return below leaves this whole function, while
    // return@forEach only moves on to the next good.
    val selectedItems = selectedGoods.value.asSequence()

    // Abort with a warning as soon as any selected good belongs to a set
    selectedItems.forEach { good ->
        val setIds = good.setIds
        if (setIds.isNullOrEmpty()) {
            // A good without set ids is skipped. With A (no set ids) and B (set ids) selected, A
            // is skipped, B shows the warning and the function returns, so the sheets stay as they
            // are. An empty selection goes straight to the switch below.
            return@forEach
        }

        messager?.invoke(
            UseMessageParams(
                text = validationError,
                type = SnackbarType.Warning,
            )
        )
        return
    }

    // Reached only when every selected good has no set ids.
    showSelector.value = false
    showStaffSheet.value = true
}

/**
 * Top-bar row with a database button, shown only for the local database, and a multi-select
 * button.
 */
@Composable
private fun AnimatedVisibilityScope.tooltipRowContent(
    sheetState: TooltipState,
    databaseDialog: MutableState<Boolean>,
    currentMultCheckState: MutableState<Boolean>,
    showSelector: MutableState<Boolean>,
) {
    Row(
        Modifier,
        Arrangement.Start,
        Alignment.Top,
    ) {
        if (GlobalStore.databaseType.value == DatabaseType.Local.value) {
            // This tooltip uses the caller's state; the multi-select tooltip uses a remembered
            // one.
            TooltipBox(
                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(
                    spacingBetweenTooltipAndAnchor = (-70).dp,
                ),
                state = sheetState,

                tooltip = {
                    Surface(
                        shadowElevation = 12.dp,
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Box(
                            modifier = Modifier.padding(12.dp),
                        ) {
                            Text(
                                text = "数据库",
                            )
                        }
                    }
                },
                content = {
                    IconButton(
                        {
                            databaseDialog.value = true
                        },
                        content = {
                            Icon(
                                painter = painterResource(R.drawable.add),
                                "数据库",
                            )
                        }
                    )
                },
            )
        }

        TooltipBox(
            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(
                spacingBetweenTooltipAndAnchor = (-70).dp,
            ),
            state = rememberTooltipState(),

            tooltip = {
                Surface(
                    shadowElevation = 12.dp,
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Box(
                        modifier = Modifier.padding(12.dp),
                    ) {
                        Text(
                            text = "多选",
                        )
                    }
                }
            },
            content = {
                IconButton(
                    {
                        // Opens the selector and records that multi-check is active, in that
                        // order.
                        showSelector.value = true
                        currentMultCheckState.value = true
                    },
                    content = {
                        Icon(
                            painter = painterResource(R.drawable.baseline_person_add_alt_24),
                            "添加",
                        )
                    }
                )
            },
        )
    }
}

/**
 * Plain read and write of the caller's checked flag.
 */
private fun ReadCheckedState(
    hasChecked: MutableState<Boolean>,
): Boolean {
    return hasChecked.value
}

private fun WriteCheckedState(
    hasChecked: MutableState<Boolean>,
    value: Boolean,
) {
    hasChecked.value = value
}

/**
 * Clears the flag before checking all goods in the model.
 */
private fun ClearCheckedAndCheckAll(
    goodsModel: GoodsModel,
    hasChecked: MutableState<Boolean>,
) {
    WriteCheckedState(hasChecked, false)
    goodsModel.checkAll()
}

/**
 * Clears the flag before toggling the model's check mode.
 */
private fun ClearCheckedAndTrigger(
    goodsModel: GoodsModel,
    hasChecked: MutableState<Boolean>,
) {
    WriteCheckedState(hasChecked, false)
    goodsModel.triggerCheckboxes()
}

// Bottom-sheet content builders: each list item runs its callback and hides the sheet.
@Composable
private fun ColumnScope.PictureSourceSheet(
    onCapturePicture: () -> Unit,
    onOpenCameraPicker: () -> Unit,
    showPreviewSheet: MutableState<Boolean>
) {
    HorizontalDivider()
    // Each entry runs its callback first, then hides the sheet.
    ListItem(
        headlineContent = { Text("相机") },
        modifier = Modifier.clickable { onCapturePicture(); showPreviewSheet.value = false },
        leadingContent = { Icon(painterResource(R.drawable.ic_baseline_photo_camera_24), null) }
    )
    HorizontalDivider()
    ListItem(
        headlineContent = { Text("图库") },
        modifier = Modifier.clickable { onOpenCameraPicker(); showPreviewSheet.value = false },
        leadingContent = { Icon(painterResource(R.drawable.ic_round_photo_album_24), null) }
    )
    HorizontalDivider()
}

@Composable
private fun ColumnScope.EditOrderGoodsSheet(
    onManageSet: () -> Unit,
    onManageLabel: () -> Unit,
    onExportToBrowse: () -> Unit,
    selectedOrderGoods: State<SnapshotStateList<Good>>,
    showSheet: MutableState<Boolean>,
    showEditOrderGoodsSheet: MutableState<Boolean>,
    onEditSet: (Int, List<Good>) -> Unit,
    onEditLabel: (Int, List<Good>, Boolean) -> Unit
) {

    // Editing entries appear only for a single selected good, or when exactly one selected good has set ids
    if (selectedOrderGoods.value.size == 1 || selectedOrderGoods.value.filter {
            // A null setIds counts as no sets. With A (no set ids) and B (set ids) selected,
            // exactly one good has sets and the entries show; with two goods that both have set
            // ids they are hidden.
            it.setIds?.isNotEmpty() ?: false
        }.size == 1) {
        HorizontalDivider()
        ListItem(
            headlineContent = { Text("编辑") },
            modifier = Modifier.clickable { onManageSet(); showEditOrderGoodsSheet.value = false },
            leadingContent = {
                Icon(
                    painterResource(R.drawable.ic_baseline_edit_24),
                    null
                )
            }
        )
        HorizontalDivider()
        ListItem(
            headlineContent = { Text("设置图块") },
            modifier = Modifier.clickable { onManageLabel(); showEditOrderGoodsSheet.value = false },
            leadingContent = {
                Icon(
                    painterResource(R.drawable.ic_baseline_slab_image_24),
                    null
                )
            }
        )
        HorizontalDivider()
        ListItem(
            headlineContent = { Text("编辑分组") },
            modifier = Modifier.clickable {
                // toList copies the selection, so the callee gets the goods as they were when
                // tapped.
                onEditSet(
                    1,
                    selectedOrderGoods.value.toList()
                )
                showEditOrderGoodsSheet.value = false
            },
            leadingContent = { Icon(painterResource(R.drawable.ic_baseline_slab_image_24), null) }
        )
        HorizontalDivider()
        ListItem(
            headlineContent = { Text("编辑标签") },
            modifier = Modifier.clickable {
                // Same list snapshot as the group edit, with true as the third argument.
                onEditLabel(
                    1,
                    selectedOrderGoods.value.toList(),
                    true
                )
                showEditOrderGoodsSheet.value = false
            },
            leadingContent = { Icon(painterResource(R.drawable.ic_baseline_slab_image_24), null) }
        )
    }

    HorizontalDivider()
    ListItem(
        headlineContent = { Text("图片") },
        modifier = Modifier.clickable {
            // Switches to the picture-source sheet by opening it and hiding this one.
            showSheet.value = true; showEditOrderGoodsSheet.value = false
        },
        leadingContent = { Icon(painterResource(R.drawable.ic_round_photo_album_24), null) }
    )

    HorizontalDivider()

    ListItem(
        headlineContent = { Text("导出") },
        modifier = Modifier.clickable { onExportToBrowse(); showEditOrderGoodsSheet.value = false },
        leadingContent = {
            Icon(
                painterResource(R.drawable.ic_baseline_local_mall_24),
                null
            )
        }
    )

    HorizontalDivider()
}

// With a single selection that good is used, otherwise the first good that already belongs to a set.
internal fun selectGoodAndClose(
    callback: (uuid: String, name: String) -> Unit,
    showPickerDialog: MutableState<Boolean>,
    selectedGoods: State<SnapshotStateList<Good>>,
) {
    // The key falls back to the id's text when uuid is null: id 7 gives "7". If no good matches,
    // selected is null and the key becomes the text "null", because null.toString() is "null",
    // with an empty name.
    val single = selectedGoods.value.size == 1
    val selected = if (single) selectedGoods.value.first() else selectedGoods.value.firstOrNull { !it.setIds.isNullOrEmpty() }
    val uuid = selected?.uuid ?: selected?.id.toString()
    val name = selected?.name.orEmpty()
    callback(uuid, name)
    // Hides the caller's sheet after the callback, whatever the callback did.
    showPickerDialog.value = false
}

internal fun selectGoodAndCloseWithFlag(
    callback: (uuid: String, name: String, isBarcode: Boolean) -> Unit,
    showPickerDialog: MutableState<Boolean>,
    selectedGoods: State<SnapshotStateList<Good>>,
) {
    val single = selectedGoods.value.size == 1
    val selected = if (single) selectedGoods.value.first() else selectedGoods.value.firstOrNull { !it.setIds.isNullOrEmpty() }
    // Passes true as the flag every time, so the page's save handler takes its barcode path.
    callback(selected?.uuid ?: selected?.id.toString(), selected?.name.orEmpty(), true)
    showPickerDialog.value = false
}

internal fun buildAddGoodRequest(
    vm: GoodsModel,
    goodForm: GoodForm,
    useCheckbox: State<Boolean>,
    selectedGoods: State<SnapshotStateList<Good>>,
    onDismiss: () -> Unit,
    showAddDialog: MutableState<Boolean>,
    ticketsViewModel: TicketsModel,
): AndroidScope {
    // The form becomes a dto with the same fallbacks as an edit: an unparseable price is 0.0 and
    // stock 0. This request serves both the add and the batch form. In check mode the checked
    // goods' ids become setIds, joined by commas: ids 3 and 8 give "3,8"; outside check mode
    // setIds is null.
    val good2Add = GoodDto(
        name = goodForm.name.value,
        price = goodForm.price.value.text.toDoubleOrNull() ?: 0.0,
        remark = goodForm.remark.value,
        tags = goodForm.tags.map { it.name },
        setIds = if (useCheckbox.value) selectedGoods.value.joinToString(",") { it.id.toString() } else null,
        stock = goodForm.stock.value.text.toIntOrNull() ?: 0,
        // An empty UUID field leaves the uuid to the store, which makes a random one.
        uuid = goodForm.uuid.value.ifEmpty { null },
        img = goodForm.img.value.ifEmpty { null }
    )
    // Runs after addGood's request: resets and hides the form, leaves check mode if it was on,
    // then reloads goods, tags and tickets.
    return vm.addGood(good2Add) {
        onDismiss()
        showAddDialog.value = false
        // useCheckbox is read again here, when the request ends, so check mode is toggled off only
        // if it is still on.
        if (useCheckbox.value) vm.triggerCheckboxes()
        vm.getGoodList()
        ticketsViewModel.getTagList()
        ticketsViewModel.reset()
        messager?.invoke(UseMessageParams("商品已添加", Dp(180f)))
    }
}

internal fun submitDiscount(
    state: DiscountFormState,
    vm: DiscountVM,
    onDismiss: () -> Unit,
    dialogVisible: MutableState<Boolean>,
) {
    // The dto is built before validation and used only when every check below passes.
    val discount = state.toDiscountDto()
    if (state.name.value.isBlank()) {
        messager?.invoke(UseMessageParams("请输入优惠名称", Dp(180f)))
        return
    }
    // The condition price must parse and be above zero; "0", "abc" and "" fail. `!= true` also
    // catches null, the result of a failed parse.
    if (state.conditionPrice.value.toDoubleOrNull()?.let { it > 0 } != true) {
        messager?.invoke(UseMessageParams("请输入有效的满足金额", Dp(180f)))
        return
    }
    // Type 1 is a gift and needs a good and a count; any other type needs a reduction amount
    // instead.
    val isGift = state.type.value == 1
    if (isGift) {
        if (state.selectedGood.value == null) {
            messager?.invoke(UseMessageParams("请选择赠送商品", Dp(180f)))
            return
        }
        // The count must be a whole number above zero; "2.5" fails toIntOrNull and "0" fails the
        // check.
        if (state.goodNum.value.toIntOrNull()?.let { it > 0 } != true) {
            messager?.invoke(UseMessageParams("请输入有效的赠送数量", Dp(180f)))
            return
        }
    } else if (state.reductionPrice.value.toDoubleOrNull()?.let { it > 0 } != true) {
        messager?.invoke(UseMessageParams("请输入有效的减免金额", Dp(180f)))
        return
    }
    // A form filled from an existing discount carries its id and updates it; a new one is added.
    val id = state.id.value
    // Both paths reset the form and hide the dialog on completion, then show a confirmation.
    if (id != null) vm.updateDiscount(id, discount) {
        onDismiss()
        dialogVisible.value = false
        messager?.invoke(UseMessageParams("优惠已更新", Dp(180f)))
    } else vm.addDiscount(discount) {
        onDismiss()
        dialogVisible.value = false
        messager?.invoke(UseMessageParams("优惠已添加", Dp(180f)))
    }
}

/**
 * Reads what the camera or a gallery image gave on the goods page.
 */
object ParseResultTool {
  // A goods QR code (the JSON list GoodQrDialog shows) is synced into the goods. Returns the goods
  // read from it, or null when the text is not such a list.
  fun parseQrCodeResult(result: String, goodsModel: GoodsModel, ticketsModel: TicketsModel): List<SyncGood>? {
    // The text is parsed here only to decide whether it is a goods list; syncGoodsFromQr hands the
    // same raw text to the model to parse again.
    val goods = goodsModel.convertQr(result) ?: return null
    syncGoodsFromQr(goodsModel, ticketsModel, result)
    return goods
  }

  // Any other text is taken as a good's key, the uuid its inbound code carries, or its id: that good
  // is checked, in check mode, so the sheet's actions apply to it.
  fun checkGoodByKey(result: String, goodsModel: GoodsModel): Good? {
    // The first good whose uuid or id text equals the scan wins: "42" matches the good with id 42
    // unless an earlier good has "42" as its uuid.
    val good = goodsModel.goodList.value.firstOrNull { it.uuid == result || it.id.toString() == result }
    if (good == null) {
      messager?.invoke(UseMessageParams("解析失败，数据格式不正确或内容过密"))
      return null
    }
    // Check mode is toggled only when it is off, so an open check mode stays open.
    if (!goodsModel.showCheckboxes.value) goodsModel.triggerCheckboxes()
    // The good is checked only if it is not already, so a second scan of the same good keeps it
    // checked.
    if (!goodsModel.ifChecked(good)) goodsModel.check(true, good)
    return good
  }
}

// The scan sheet: the camera or a picture from the gallery; either choice hides the sheet.
@Composable
private fun sheetContent(
  onScan: () -> Unit,
  onSelect: () -> Unit,
  showSheet: MutableState<Boolean>,
  scope: ColumnScope,
) = with(scope) {
  HorizontalDivider()
  // The callback runs before the sheet is hidden.
  ListItem(
    headlineContent = GoodsPageSingletons.scanQrText,
    modifier = Modifier.clickable { onScan(); showSheet.value = false },
    leadingContent = GoodsPageSingletons.photoCameraIcon
  )
  HorizontalDivider()
  ListItem(
    headlineContent = GoodsPageSingletons.pickQrFromAlbumText,
    modifier = Modifier.clickable { onSelect(); showSheet.value = false },
    leadingContent = GoodsPageSingletons.photoLibraryIcon
  )
  HorizontalDivider()
}

// The "更多操作" sheet for the checked goods; every entry hides it. The label and inbound entries
// need one good, the only one checked or else the first checked set, as the print handlers pick it.
@Composable
private fun bottomSheetItems(
  printGoodBarCode: () -> Unit,
  printGoodQr: () -> Unit,
  checkedGoods: SnapshotStateList<Good>,
  onSaveInboundQrCode: (String, String) -> Unit,
  onSaveInboundInfo: (String, String, Boolean) -> Unit,
  exportCsv: () -> Unit,
  showSheet: MutableState<Boolean>,
  showGoodQrDialog: MutableState<Boolean>,
  scope: ColumnScope,
) = with(scope) {
  // Wraps the list in a State whose value is always the latest list, as the pickers expect.
  val selectedGoods = rememberUpdatedState(checkedGoods)
  // Shown when one good is checked, or when any checked good has set ids. With A and B checked and
  // neither having set ids, the entries are hidden; with B having set ids they show and act on B.
  if (checkedGoods.size == 1 || checkedGoods.any { !it.setIds.isNullOrEmpty() }) {
    HorizontalDivider()
    ListItem(
      headlineContent = GoodsPageSingletons.printBarcodeText,
      modifier = Modifier.clickable { printGoodBarCode(); showSheet.value = false },
      leadingContent = GoodsPageSingletons.barcodeIcon
    )
    HorizontalDivider()
    ListItem(
      headlineContent = GoodsPageSingletons.printQrText,
      modifier = Modifier.clickable { printGoodQr(); showSheet.value = false },
      leadingContent = GoodsPageSingletons.qrCodeIcon
    )
    HorizontalDivider()
    ListItem(
      headlineContent = GoodsPageSingletons.exportQrText,
      modifier = Modifier.clickable { selectGoodAndClose(onSaveInboundQrCode, showSheet, selectedGoods) },
      leadingContent = GoodsPageSingletons.exportQrPhotoLibraryIcon
    )
    HorizontalDivider()
    // The flag the picker passes on is true: the barcode.
    ListItem(
      headlineContent = GoodsPageSingletons.exportBarcodeText,
      modifier = Modifier.clickable { selectGoodAndCloseWithFlag(onSaveInboundInfo, showSheet, selectedGoods) },
      leadingContent = GoodsPageSingletons.exportBarcodeIcon
    )
  }
  HorizontalDivider()
  ListItem(
    headlineContent = GoodsPageSingletons.exportQrCodeText,
    modifier = Modifier.clickable { showGoodQrDialog.value = true; showSheet.value = false },
    leadingContent = GoodsPageSingletons.exportQrCodeIcon
  )
  HorizontalDivider()
  ListItem(
    headlineContent = GoodsPageSingletons.exportCsvFileText,
    modifier = Modifier.clickable { exportCsv(); showSheet.value = false },
    leadingContent = GoodsPageSingletons.exportCsvPhotoLibraryIcon
  )
  HorizontalDivider()
}

// The card a goods list item sits on: a tap, a long press and the page's surface colour.
@Composable
fun RootSurface(
  shape: Shape,
  onClick: () -> Unit,
  onLongClick: () -> Unit = {},
  content: @Composable () -> Unit,
) {
  // clip comes before combinedClickable, so the press ripple is cut to the card's shape.
  Surface(
    modifier = Modifier
      .fillMaxWidth()
      .clip(shape)
      .combinedClickable(onClick = onClick, onLongClick = onLongClick),
    shape = shape,
    color = smartTheme(MaterialTheme.colorScheme.surface, Color.White),
    shadowElevation = 3.dp,
    content = content,
  )
}

// A good form filled from the good the source gives; another good (after a reload) gives a new form.
@Composable
fun rememberForm(source: () -> Good): GoodForm {
  // The source is read on every composition. The form is remembered by the good's equals, so edits
  // in progress survive recompositions that give the same good.
  val good = source()
  return remember(good) { GoodFormModalReturn().form.also { it.fillFrom(good) } }
}

// Writes a good's values into the form, as the form dialog's fillForm does.
fun GoodForm.fillFrom(good: Good) {
  name.value = good.name
  // copy keeps the field's other properties and replaces only the text; a price of 12.0 is written
  // as "12.0".
  price.value = price.value.copy(text = good.price.toString())
  stock.value = stock.value.copy(text = good.stock.toString())
  remark.value = good.remark ?: ""
  uuid.value = good.uuid ?: ""
  img.value = good.img ?: ""
  // Cleared first, so tags from a previous good do not remain; a good with null tags leaves the
  // list empty.
  tags.clear()
  good.tags?.let { tags.addAll(it) }
}

/**
 * Thin wrappers over viewModel(), so they return the same instances as direct calls under the same
 * owner.
 */
@Composable
fun rememberTicketsModel(): TicketsModel = viewModel()

@Composable
fun rememberStatistics(): Statistics = viewModel()

/**
 * The loading flag and the reload of a goods list. Setting request to true asks for a reload; it is
 * set back to false, with the flag, when the load ends.
 */
@Composable
fun useGoodsList(model: GoodsModel, request: MutableState<Boolean>): Pair<State<Boolean>, () -> Unit> {
  // Remembered once, so the flag persists across recompositions while this list is composed.
  val loading = remember { mutableStateOf(false) }
  val reload: () -> Unit = remember(model) {
    {
      // loading is set before the request starts; it is cleared both in the finish callback and in
      // finally, while request is cleared only in the finish callback.
      loading.value = true
      model.getGoodList(onFinish = {
        loading.value = false
        request.value = false
      }).finally { loading.value = false }
    }
  }
  // Keyed on the request's value, so the effect restarts on each change: false to true runs a
  // reload, and the finish callback's return to false restarts it again with nothing to do.
  LaunchedEffect(request.value) {
    if (request.value) reload()
  }
  return loading to reload
}

// A pull-to-refresh list: pulling calls load, and the indicator shows while loading is true.
@Composable
fun SwipeRefresh(
  loading: State<Boolean>,
  load: () -> Unit,
  scrollState: LazyListState,
  modifier: Modifier = Modifier,
  content: LazyListScope.() -> Unit,
) {
  // The indicator follows loading.value, and a pull calls load.
  PullToRefreshBox(isRefreshing = loading.value, onRefresh = load) {
    // The caller's modifier comes first and fillMaxSize is added to it.
    LazyColumn(modifier = modifier.fillMaxSize(), state = scrollState, content = content)
  }
}

/**
 * The content of the card item's edit modal: the form's name, price and remark, under the message
 * when there is one. submitType names what the modal does ("EDIT"); the fields are the same for each.
 */
fun getTicketModalContent(message: String, submitType: String, form: GoodForm): @Composable () -> Unit = {
  Column {
    // The message is shown only when it is not empty.
    if (message.isNotEmpty()) Text(message)
    OutlinedTextField(
      label = { Text("商品名称") },
      value = form.name.value,
      onValueChange = { form.name.value = it },
      singleLine = true
    )
    // The number keyboard only suggests input; the price is still text and is checked as a Double
    // on confirm.
    OutlinedTextField(
      label = { Text("价格") },
      value = form.price.value,
      onValueChange = { form.price.value = it },
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
      singleLine = true
    )
    OutlinedTextField(
      label = { Text("备注") },
      value = form.remark.value,
      onValueChange = { form.remark.value = it },
      singleLine = true
    )
  }
}
