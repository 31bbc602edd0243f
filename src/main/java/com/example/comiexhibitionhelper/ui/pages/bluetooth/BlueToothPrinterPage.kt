/*
 * Renders a screen for choosing and managing a Bluetooth ESC/POS printer, gated on Bluetooth
 * permissions. Until the permission callback fires, it shows a prompt that opens the app's system
 * settings and stops there. Once permissions are granted, it reads the current connection and the
 * remembered printers from BlueToothVM. It lists the Bluetooth printers the library reports in a
 * dropdown and keeps a "print when creating a ticket" switch in sync between GlobalStore and
 * PreferencesManager. A test button calls testPrint on the IO dispatcher; testPrint connects
 * through the view model, prints, disconnects and reports any failure as a Result.
 */
package com.example.comiexhibitionhelper.ui.pages.bluetooth

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections
import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.BlueToothVM
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.service.getTestTemplate
import com.example.comiexhibitionhelper.ui.components.LoadingButton
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import com.example.comiexhibitionhelper.ui.components.requestPrinterPermissions
import kotlinx.coroutines.Dispatchers

@Composable
fun BlueToothPrinterPage(context: AppUIContext = AppUIContext(rememberNavController(), PaddingValues())) {
    val ctx = LocalContext.current
    // Starts false each time the page enters composition, and only the permission callback below
    // ever sets it to true, so the rest of the page depends on that callback.
    val permissionsGranted = remember { mutableStateOf(false) }

    // 蓝牙打印机相关权限
    val handlePermission = requestPrinterPermissions {
        permissionsGranted.value = true
    }
    // Keying the effect on Unit runs the request once per entry into composition instead of on
    // every recomposition.
    LaunchedEffect(Unit) {
        handlePermission()
    }
    // While permissions are missing, nothing after this block composes, so the view model and the
    // printer listing are not touched.
    if (!permissionsGranted.value) {
        Spacer(Modifier.padding(top = context.outerPadding.calculateTopPadding()))
        Column(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("未获取蓝牙相关权限")
            Text("获取权限", color = Color.Blue, modifier = Modifier.clickable {
                // Opens this package's system app-details screen so the user can grant the
                // permissions by hand.
                val intent = Intent().apply {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    data = Uri.parse("package:${ctx.packageName}")
                }
                ctx.startActivity(intent)
            })
        }
        return
    }

    val vm = viewModel<BlueToothVM>()
    val printerConnect by vm.printerConnection.collectAsState()
    val connectPrinters by vm.connectPrinters.collectAsState()
    // Built anew on every recomposition rather than remembered; it is only used inside the switch
    // handler.
    val preferencesManager = PreferencesManager(ctx)
    val expanded = remember { mutableStateOf(false) }
    // A local copy of the global flag; the switch handler writes both so the UI and GlobalStore
    // stay equal.
    val printWhenCreating = remember { mutableStateOf(GlobalStore.printWhenCreatingTicket.value) }

    // remember captures the name only on first composition, so later changes to printerConnect do
    // not refresh it; every handler that changes the printer also sets this text explicitly.
    val selectedText = remember { mutableStateOf(if (printerConnect == null) "" else printerConnect!!.device.name) }
    // Re-read on every recomposition; a null list from the library becomes an empty list, leaving
    // the dropdown without items.
    val availablePrinters = BluetoothPrintersConnections().list?.toList() ?: emptyList()
    // Checks BLUETOOTH below Android 12 (S) and BLUETOOTH_SCAN from Android 12 up; if that
    // permission is missing, the page composes nothing further.
    if (ContextCompat.checkSelfPermission(ctx, if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH else Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
        return
    }
    // Runs on every recomposition with the fresh list; whenever the view model calls back with a
    // printer, the field shows that device's name.
    vm.findFirstAvailablePrinter(availablePrinters) { printer ->
        selectedText.value = printer.device.name
    }
    Scaffold { pdv ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(horizontal = 24.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.padding(top = pdv.calculateTopPadding()))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("新建单据同时打印")
                // The global and local values change at once so the UI reacts immediately; the
                // preference write then runs in a coroutine, and a failed Result is rethrown so
                // the failure is not silently dropped.
                Switch(printWhenCreating.value, onCheckedChange = {
                    GlobalStore.printWhenCreatingTicket.value = it
                    printWhenCreating.value = it
                    scope {
                        val result = preferencesManager.saveBoolean(PreferencesManager.KEY_PRINT_WHEN_CREATING_TICKET, it)
                        if (result.isFailure) {
                            throw result.exceptionOrNull()!!
                        }
                    }
                })
            }

            Text("选择一个打印机:", modifier = Modifier.padding(top = 6.dp, bottom = 4.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Clicking the anchor flips the menu; onDismissRequest on the menu is the only
                // other path that closes it besides choosing an item.
                ExposedDropdownMenuBox(expanded = expanded.value, onExpandedChange = { expanded.value = !expanded.value }, modifier = Modifier) {
                    // Read-only with an empty onValueChange, so the field only mirrors
                    // selectedText and serves as the menu's anchor.
                    OutlinedTextField(
                        value = selectedText.value,
                        onValueChange = { },
                        label = { Text("选择打印机", color = smartTheme(Color.Unspecified, Color.Black.copy(0.6f))) },
                        readOnly = true,
                        singleLine = true,
                        keyboardActions = KeyboardActions.Default,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded.value) },
                        modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryEditable)
                    )
                    // Height is capped at 250dp so a long printer list scrolls inside the menu
                    // instead of growing past it.
                    ExposedDropdownMenu(expanded.value, onDismissRequest = { expanded.value = false },
                        modifier = Modifier
                            .heightIn(0.dp, 250.dp)
                            .background(smartTheme(MaterialTheme.colorScheme.surface, Color.White))
                    ) {
                        // One divider goes above the first item and one goes after each item, so n
                        // printers draw n+1 dividers; for example, 2 printers give 3 dividers.
                        availablePrinters.forEachIndexed { index, printerCon ->
                            if (index == 0) HorizontalDivider(color = Color(234, 234, 236))
                            // Choosing an item updates the label, closes the menu and hands that
                            // connection to the view model, in that order.
                            DropdownMenuItem(onClick = {
                                selectedText.value = printerCon.device.name
                                expanded.value = false
                                vm.setPrinter(printerCon)
                            }, text = { Text(printerCon.device.name) }, modifier = Modifier.height(35.dp))
                            HorizontalDivider(color = Color(234, 234, 236))
                        }
                    }
                }
            }
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Enabled only while the view model holds a connection. The template is built on
                // the caller's thread, and the blocking Bluetooth print runs on Dispatchers.IO.
                LoadingButton("测试打印", enabled = printerConnect != null, onClick = {
                    val testText = getTestTemplate()
                    scope(Dispatchers.IO) {
                        // A failed Result is rethrown so the scope's error handling sees it; the
                        // connect-failure snackbar is already shown inside testPrint.
                        val print = testPrint(vm, testText, context)
                        if (print.isFailure) {
                            throw print.exceptionOrNull()!!
                        }
                    }
                })
                // Clears both the view model's printer and the label, because the remembered label
                // would not follow the view model on its own.
                Button(shape = RoundedCornerShape(4.dp), onClick = {
                    vm.clearPrinter()
                    selectedText.value = ""
                }, modifier = Modifier.padding(start = 12.dp)) { Text("清空已选打印机") }
            }
            Spacer(Modifier.padding(top = 6.dp))
            HorizontalDivider()
            Spacer(Modifier.padding(top = 6.dp))
            Text("连接过的打印机")
            LazyColumn(contentPadding = PaddingValues(horizontal = 0.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Rows are keyed by address, so two devices that share a name still get separate
                // rows.
                items(connectPrinters, key = { it.address }) { connectPrinter ->
                    Column {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.padding(vertical = 6.dp)) {
                                Text(connectPrinter.name)
                                // The selected mark compares names rather than addresses, so every
                                // remembered printer whose name equals the selected one shows 已选.
                                Text(connectPrinter.address + (if (connectPrinter.name == selectedText.value) " 已选" else " 未选"),
                                    fontSize = 12.sp, color = smartTheme(Color.Unspecified, Color.Gray))
                            }
                            // No edit page exists; the one printer edit is forgetting it (deletePrinterDevice).
                            OutlinedButton(onClick = {
                                vm.deletePrinter(connectPrinter)
                            }, Modifier, enabled = true, shape = RoundedCornerShape(4.dp), border = BorderStroke(1.dp, color = smartTheme(Color.Unspecified, Color.LightGray))) {
                                Text("编辑")
                            }
                        }
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}

/** Prints text on the chosen printer; the failure, if any, is the Result's. */
fun testPrint(vm: BlueToothVM, text: String, context: AppUIContext): Result<Unit> = runCatching {
    // The error lambda shows a snackbar through the page context; a null connection also becomes
    // an IllegalStateException, which runCatching turns into a failed Result.
    val printer = vm.connectPrinter {
        context.useMessage(UseMessageParams("连接打印机失败", type = SnackbarType.Error))
    } ?: throw IllegalStateException("连接打印机失败")
    // Disconnects right after printing, so each test print opens a new connection through the view
    // model.
    printer.printFormattedText(text).disconnectPrinter()
}
