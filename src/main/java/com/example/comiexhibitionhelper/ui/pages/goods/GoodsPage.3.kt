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

/**
 * File-level holder for the snackbar function, set from GoodsPage on each composition; it is null
 * until the page has composed once, hence the safe calls.
 */
private var messager: ((UseMessageParams) -> Job)? = null

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GoodsPage(context: AppUIContext = AppUIContext(
    navController = rememberNavController(),
    paddingValues =  PaddingValues()
)) {
    val ctx = LocalContext.current
    val blueToothVm: BlueToothVM = viewModel()
    val goodsModel: GoodsModel = viewModel()
    val discountVM: DiscountVM = viewModel()
    val ticketsModel: TicketsModel = viewModel()

    // Tab 0 shows the goods actions in the top bar, tab 1 the add-discount action.
    val selectedTab = remember { mutableStateOf(0) }

    val (goodForm, isOpenForm, resetGoodForm, setGoodForm) = goodFormModal()
    val (discountForm, isOpenDiscountForm, resetDiscountForm, setDiscountForm) = discountFormModal()

    val checkedGoods by goodsModel.checkedList.collectAsState()
    val showCheckboxes by goodsModel.showCheckboxes.collectAsState()

    // true opens the goods form for one good; false opens it for a batch of checked goods.
    val singleGoodForm = remember { mutableStateOf(true) }
    val showQrcodeBottomSheet = remember { mutableStateOf(false) }
    // 底部 sheet：商品选中选项
    val showModalBottomSheet = remember { mutableStateOf(false) }
    val showModalBottomSheet2 = remember { mutableStateOf(false) }

    // Dialog显示状态
    val showWiFiSyncDialog = remember { mutableStateOf(false) }
    var showBluetoothSyncDialog =  remember { mutableStateOf(false) }
    val wifiSyncViewModel: WiFiSyncVM = viewModel()
    val bluetoothSyncViewModel: BluetoothSyncVM = viewModel()

    // 待保存的商品入库信息
    val pendingInboundSaveInfo = remember { mutableStateOf<Triple<String, String, Boolean>?>(null) }

    // 请求存储权限的Launcher
    val saveStoragePermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // Runs only when a request was pending; the pending value is cleared after use and on
            // denial, so a later grant cannot save stale data again.
            pendingInboundSaveInfo.value?.let { (inboundNo, goodName, isBarcode) ->
                val bitmap = if (isBarcode) {
                    generateInboundBarCodeBitmap(inboundNo, goodName)
                } else {
                    generateInboundQrCodeBitmap(inboundNo, goodName)
                }
                bitmap?.let { bmp ->
                    saveQrCodeToGallery(
                        context = ctx,
                        qrCodeBitmap = bmp,
                        fileName = if (isBarcode) "入库条码_${goodName}_${System.currentTimeMillis()}"
                        else "入库二维码_${goodName}_${System.currentTimeMillis()}"
                    )
                }
                pendingInboundSaveInfo.value = null
            }
        } else {
            // On denial the user is told storage permission is needed and the pending save is
            // dropped.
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
            val bitmap = if (isBarcode) {
                generateInboundBarCodeBitmap(inboundNo, goodName)
            } else {
                generateInboundQrCodeBitmap(inboundNo, goodName)
            }
            if (bitmap != null) {
                // The timestamp keeps names apart when the same good is saved twice, e.g.
                // "入库条码_<name>_1700000000000" and one with a later millis value.
                saveQrCodeToGallery(
                    context = ctx,
                    qrCodeBitmap = bitmap,
                    fileName = if (isBarcode) "入库条码_${goodName}_${System.currentTimeMillis()}"
                    else "入库二维码_${goodName}_${System.currentTimeMillis()}"
                )
            } else {
                // Generation can return null; the user is told which kind of code failed.
                messager?.invoke(
                    UseMessageParams(if (isBarcode) "生成条码失败" else "生成二维码失败")
                )
            }
        } else {
            // 请求权限
            pendingInboundSaveInfo.value = Triple(inboundNo, goodName, isBarcode)
            // The launcher result carries only the grant flag, so the inbound number, name and
            // barcode choice are stored before launching and read back in the result callback.
            saveStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    // 保存入库二维码
    val onSaveInboundQrCode: (String, String) -> Unit = { inboundNo, goodName ->
        requestStoragePermissionAndSaveInboundInfo(inboundNo, goodName, false)
    }

    // Both top-level message holders are reassigned on every composition, so callbacks created
    // earlier, such as the permission result and the scanner handlers, call the current context's
    // useMessage.
    messager = context.useMessage
    discountMessager = { params -> context.useMessage(params) }
    // 接收扫描结果
    val onResultParsed: (String) -> Unit = {
        result ->
        val info = ParseResultTool.parseQrCodeResult(result, ticketsModel)
        if (info == null) ParseResultTool.searchATempISKeyResult(result, goodsModel)
    }

    // Camera scanning and picking an image from the gallery feed the same parser, so both paths
    // behave alike.
    val (renderQRModal) = useQrScanner(messager) { res -> onResultParsed(res) }
    val (renderQRSelector) = useQrSelector(messager) { res -> onResultParsed(res) }
    val (importScv, exportScv) = useScv(messager)

    val printGoodQr = requestPrinterPermissions {
        // With exactly one checked good that good is printed; with several, the first whose setIds
        // is non-empty is chosen.
        val good = if (checkedGoods.size == 1) checkedGoods.first()
        else checkedGoods.firstOrNull { !it.setIds.isNullOrEmpty() }
        val goodQrTemplate = getGoodQrTemplate(good as Good)
        // The print call runs on Dispatchers.IO, so the Bluetooth write stays off the main thread.
        scope(Dispatchers.IO) {
            blueToothVm.print(goodQrTemplate, context)
        }
    }

    val printGoodBarCode = requestPrinterPermissions {
        val good = if (checkedGoods.size == 1) checkedGoods.first()
        else checkedGoods.firstOrNull { !it.setIds.isNullOrEmpty() }
        val goodBarCodeTemplate = getGoodBarCodeTemplate(good as Good)
        scope(Dispatchers.IO) {
            blueToothVm.print(goodBarCodeTemplate, context)
        }
    }

    val tooltipState = TooltipState(initialIsVisible = false, isPersistent = false)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("商品") },
                modifier = Modifier.shadow(6.dp),
                actions = {
                    AnimatedVisibility(visible = selectedTab.value == 0 && !showCheckboxes) {
                        // Import is offered only on the goods tab outside check mode.
                        Row {
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(spacingBetweenTooltipAndAnchor = (-70).dp),
                                tooltip = { PlainTooltip { Text("导入CSV") } },
                                state = rememberTooltipState()
                            ) {
                                IconButton(onClick = {
                                    importScv()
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
                        Row {
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(spacingBetweenTooltipAndAnchor = (-70).dp),
                                tooltip = { PlainTooltip { Text("批量设置") } },
                                state = rememberTooltipState()
                            ) {
                                // singleGoodForm false puts the form in batch mode for every
                                // checked good; the emptiness check keeps it from opening with
                                // nothing selected.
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
                        // Sync is offered only for the local database type and only on the goods
                        // tab.
                        SyncDropdownMenu(
                            onWifiSync = {
                                showWiFiSyncDialog.value = true
                            },
                            onBluetoothSync = {
                                showBluetoothSyncDialog.value = true
                            }
                        ) {
                            // The trailing lambda shows a warning that Bluetooth permission is
                            // required for Bluetooth sync.
                            messager?.invoke(UseMessageParams("需要蓝牙权限才能使用蓝牙同步功能", type = SnackbarType.Warning))
                        }
                    }

                    AnimatedVisibility(visible = selectedTab.value == 0 && !showCheckboxes) {
                        Row {
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(spacingBetweenTooltipAndAnchor = (-70).dp),
                                tooltip = { PlainTooltip { Text("扫码") } },
                                state = tooltipState
                            ) {
                                IconButton(onClick = {
                                    showModalBottomSheet2.value = true
                                }) {
                                    Icon(
                                        imageVector = Icons.Default.Search,
                                        contentDescription = "扫码",
                                    )
                                }
                            }
                            // Opens the form in single-good mode.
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
                        Row {
                            // Held inside the visible row, so the menu state is dropped when check
                            // mode ends and the row leaves composition.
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
                                    // Select all checks every good; cancel leaves check mode,
                                    // which hides this menu and shows the import, scan and add
                                    // actions again.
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
                                // The discount form is reset before opening, so values left from
                                // an earlier edit do not prefill a new discount.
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

    // The sheet scope and flag are passed in so the content can hide the sheet itself after a
    // choice.
    if (showModalBottomSheet2.value) {
        ModalBottomSheet(
            onDismissRequest = {
                showModalBottomSheet2.value = false
            },
        ) {
            sheetContent(renderQRModal, renderQRSelector, showModalBottomSheet2, this)
        }
    }
    if (showModalBottomSheet.value) {
        ModalBottomSheet(
            onDismissRequest = {
                showModalBottomSheet.value = false
            },
        ) {
            // The sheet receives its own flag and the QR dialog flag, so an item can close this
            // sheet and open the QR dialog.
            bottomSheetItems(
                printGoodBarCode,
                printGoodQr,
                checkedGoods,
                onSaveInboundQrCode,
                requestStoragePermissionAndSaveInboundInfo,
                exportScv,
                showModalBottomSheet,
                showQrcodeBottomSheet,
                this
            )
        }
    }
    if(showQrcodeBottomSheet.value) {
        // Tags are flattened to their names, with null tags becoming an empty list, and the result
        // is sorted by id so the dialog order does not depend on check order: checked ids 5 then 2
        // appear as 2, 5.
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
                showQrcodeBottomSheet.value = false
            }
        )
    }

    // 新增修改表格数据
    FormDialog(
        GoodFormModalReturn(goodForm, isOpenForm, resetGoodForm, setGoodForm),
        ticketsModel,
        singleGoodForm.value
    ) { createAndroidScope(goodsModel, goodForm, showCheckboxes, checkedGoods, resetGoodForm, isOpenForm, ticketsModel) }

    // The confirm action receives the form state and resets and closes the dialog through the
    // passed handles.
    DiscountFormDialog(DiscountFormModalReturn(discountForm, isOpenDiscountForm, resetDiscountForm, setDiscountForm)) {
        discountFormAction(discountForm, discountVM, resetDiscountForm, isOpenDiscountForm)
    }

    if (showWiFiSyncDialog.value) {
        // The lists are collected only while the dialog is shown; in check mode only the checked
        // goods are synced, otherwise the whole list.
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

    if (showBluetoothSyncDialog.value) {
        // Same list choice as the WiFi dialog: checked goods in check mode, otherwise all goods.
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
