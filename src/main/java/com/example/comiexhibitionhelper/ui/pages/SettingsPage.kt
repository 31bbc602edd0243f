/*
 * Builds the settings screen out of two reusable pieces: a lockable text editor bound to one
 * preference key, and a section that expands and collapses. StringEditor reads its key once when
 * it enters composition. After that it keeps the typed text, the last committed text and a lock
 * flag. It passes a saved value either to a save helper along with the caller's callback, or, with
 * customSave, only to the callback. SettingsPage places these pieces in a LazyColumn. Each item
 * takes its starting value from GlobalStore and writes changes back through callbacks. The chosen
 * database type stays local to the page until one of the database editors is saved.
 */
package com.example.comiexhibitionhelper.ui.pages

import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgeDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.SettingsVM
import com.example.comiexhibitionhelper.data.static_.Routes
import com.example.comiexhibitionhelper.service.DatabaseType
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.smartRequest
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.DatabaseList
import kotlinx.coroutines.CoroutineScope

/**
 * Text setting editor bound to one preference key. It starts locked with the stored value, or an
 * empty string if none is stored. Edit unlocks it, Save locks it and reports the value, and Cancel
 * locks it and restores the last loaded or saved text.
 */
@Composable
fun StringEditor(
    preferenceKey: String,
    label: String,
    modifier: Modifier = Modifier,
    customSave: Boolean = false,
    withTopSpacing: Boolean = true,
    supportingContent: (@Composable () -> Unit)? = null,
    headerContent: (@Composable (inputValue: MutableState<String>, enableEdit: MutableState<Boolean>) -> Unit)? = null,
    onValueSaved: ((value: String) -> Unit) = {}
) {
    val ctx = LocalContext.current
    val pref = PreferencesManager(ctx)
    // These holders survive recomposition. The field starts empty and locked and shows the stored
    // text only once the effect below has finished loading it.
    val inputValue = remember { mutableStateOf("") }
    val initValue = remember { mutableStateOf("") }
    val enableEdit = remember { mutableStateOf(false) }
    val fr = remember { FocusRequester() }
    // 从用户首选项获取已持久化的数据
    val loadStoredValue: suspend CoroutineScope.() -> Unit = remember(pref, preferenceKey) {
        {
            // A key with nothing stored loads as an empty string, so Cancel never restores a null.
            val v = pref.getString(preferenceKey) ?: ""
            inputValue.value = v
            // initValue holds the last loaded or saved value so that cancelling can restore the
            // field without reading preferences again.
            initValue.value = v
        }
    }
    // The Unit key runs the load once each time the editor enters composition. If preferenceKey
    // changes later, the value is not reloaded while the editor stays in composition.
    LaunchedEffect(Unit) { loadStoredValue() }
    // The header receives the same state holders as the field, so it can fill in text and unlock
    // the editor without going through Edit, as the database list does.
    headerContent?.invoke(inputValue, enableEdit)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(top = if (withTopSpacing) 6.dp else 0.dp)
    ) {
        // The field is disabled while locked, so typing is only possible after Edit. The header
        // can still change the text while the field is locked.
        OutlinedTextField(
            value = inputValue.value,
            onValueChange = {
                inputValue.value = it
            },
            modifier = modifier.fillMaxWidth(),
            enabled = enableEdit.value,
            label = { Text(label) },
            supportingText = supportingContent?.let { { it() } },
            colors = TextFieldDefaults.colors(
                disabledContainerColor = smartTheme(Color.DarkGray, Color.White),
                disabledSupportingTextColor = smartTheme(Color.Gray, Color.Black),
                unfocusedContainerColor = smartTheme(Color.DarkGray, Color.White),
                focusedContainerColor = smartTheme(Color.DarkGray, Color.White),
            )
        )
    }
    Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
        // Save is only enabled while the editor is unlocked. Either save path locks it again, so a
        // value cannot be saved twice without another Edit.
        Button(
            // customSave: 不写入首选项，只把输入值交给 onValueSaved
            onClick = if (!customSave) {
                {
                    enableEdit.value = false
                    initValue.value = inputValue.value
                    // The editor is locked before the write, so the field shows the typed value as
                    // read-only while saving. onValueSaved runs after the write inside the same
                    // block.
                    scope {
                        saveStringPreference(pref, preferenceKey, inputValue, onValueSaved)
                    }
                }
            } else {
                {
                    enableEdit.value = false
                    initValue.value = inputValue.value
                    onValueSaved(inputValue.value)
                }
            },
            enabled = enableEdit.value,
            shape = RoundedCornerShape(4.dp),
            modifier = Modifier.fillMaxWidth(0.5f).padding(end = 12.dp)
        ) { Text("保存") }
        // The second button swaps between Edit and Cancel depending on the lock flag. Exactly one
        // of them is shown at a time, always beside Save.
        if (!enableEdit.value) {
            Button(
                onClick = { enableEdit.value = true }, modifier = Modifier.fillMaxWidth(1f), shape = RoundedCornerShape(4.dp)
            ) { Text("编辑") }
        } else {
            // Cancel locks the editor before restoring the text, so the restored value shows as
            // read-only straight away.
            Button(
                onClick = {
                    enableEdit.value = false
                    resetInputToDefault(inputValue, initValue)
                }, modifier = Modifier.fillMaxWidth(1f), shape = RoundedCornerShape(4.dp)
            ) { Text("取消") }
        }
    }
}

/**
 * Draws a divider and a 60dp header row, and tapping the row flips a hidden flag. The section
 * starts collapsed each time it enters composition. The flag drives two animations. One moves the
 * container height between 0 and expandedHeight. The other turns the chevron between 90 and 270
 * degrees, so it points down when collapsed and up when open. The content scales in and out inside
 * that fixed-height column and is followed by a spacer of contentSpacing. Its size does not change
 * the height, so callers have to pick an expandedHeight that fits their content, as the database
 * section does.
 */
@Composable
fun CollapseItem(
    dividerTopPadding: Dp = 0.dp,
    expandedHeight: Dp = 160.dp,
    contentSpacing: Dp = 10.dp,
    content: @Composable ColumnScope.() -> Unit = {},
    header: @Composable RowScope.() -> Unit = {}
) {
    val isHidden = remember { mutableStateOf(true) }
    val animateContainerHeight = animateDpAsState(if (!isHidden.value) expandedHeight else 0.dp)
    val animateIconDegree = animateFloatAsState(if (!isHidden.value) 270f else 90f)

    HorizontalDivider(modifier = Modifier.padding(top = dividerTopPadding))
    Row(modifier = Modifier.fillMaxWidth().height(60.dp).clickable { isHidden.value = !isHidden.value }, horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Row(verticalAlignment = Alignment.CenterVertically) { header() }
        Icon(Icons.Filled.ChevronRight, null, modifier = Modifier.clip(CircleShape).graphicsLayer { rotationZ = animateIconDegree.value })
    }
    AnimatedVisibility(!isHidden.value, enter = scaleIn(), exit = scaleOut()) { }
    // The height comes from the animation, not from the content. While collapsing, the column
    // shrinks toward 0 as the content scales out.
    Column(modifier = Modifier.height(animateContainerHeight.value), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Center) {
        AnimatedVisibility(!isHidden.value, enter = scaleIn(), exit = scaleOut()) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                content()
                Spacer(Modifier.padding(bottom = contentSpacing))
            }
        }
    }
}

/**
 * Lays the settings out as a scrolling list between a top spacer and a bottom spacer. The default
 * context argument only supplies a fresh nav controller and empty padding.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsPage(context: AppUIContext = AppUIContext(rememberNavController(), PaddingValues())) {
    val initContext = LocalContext.current
    // databaseList returns every file in the app's database directory. That includes SQLite's -wal
    // and -shm side files, which the regex removes: "app.db-wal" is dropped and "app.db" is kept.
    val databaseListAll = initContext.databaseList()
    val databaseList = databaseListAll.filter { !Regex("(-wal)|(-shm)").containsMatchIn(it) }

    // vm is only read for newVersion, which turns on the badge on the About row.
    val vm = viewModel<SettingsVM>()
    val ctx = LocalContext.current
    val prefMgr = PreferencesManager(ctx)
    // 从全局数据获取数据库类型
    val databaseType = remember { mutableStateOf(GlobalStore.databaseType.value) }
    val newVersion by vm.newVersion.collectAsState()
    // These flags are recomputed on every recomposition from the local selection. Picking a radio
    // button switches the editors shown at once, while GlobalStore keeps the committed type.
    val localDbType = DatabaseType.Local.value
    val remoteDbType = DatabaseType.Remote.value
    val isLocalDbType = databaseType.value == localDbType
    val isRemoteDbType = databaseType.value == remoteDbType
    // Logs the current global group name on every recomposition of the page.
    Log.println(Log.INFO, "message", GlobalStore.groupName.value)

    // This is a snapshot taken when the page first composes. After that, only the rename callbacks
    // below change it, and the header reads it.
    val groupName = remember { mutableStateOf(GlobalStore.groupName.value) }
    Scaffold(topBar = {}) { scaffoldPadding ->
        Column {
            // An empty row as tall as the scaffold's top inset, filled with the background colour,
            // so the list starts below it.
            Row(modifier = Modifier.height(scaffoldPadding.calculateTopPadding()).background(MaterialTheme.colorScheme.background).fillMaxWidth()) { }
            // weight(1f) gives the list the height left over after the top spacer and the bottom
            // row.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxHeight().background(MaterialTheme.colorScheme.background).padding(horizontal = 24.dp, vertical = 0.dp)
            ) {
                item {
                    // The group name editor uses customSave, so StringEditor writes no preference
                    // itself. Its key follows the local selection: GroupName for remote and
                    // LocalGroupName for local. The saved name goes to smartRequest as two blocks,
                    // renameGroup first and saveLocalGroupNameScope second. Both receive groupName
                    // so the header can change.
                    CollapseItem(header = {
                        Text("社团名 - ")
                        Text(groupName.value, modifier = Modifier.padding(start = 6.dp))
                    }, content = {
                        val k = if (isRemoteDbType) PreferencesKeys.GroupName.value else PreferencesKeys.LocalGroupName.value
                        StringEditor(k, "社团名", customSave = true, onValueSaved = { name ->
                            smartRequest({
                                renameGroup(groupName, prefMgr, name, context)
                            }, {
                                saveLocalGroupNameScope(name, groupName, prefMgr)
                            })
                        })
                    })
                }
                item {
                    // Remembered inside the item, so the header value is seeded from GlobalStore
                    // when the item composes and is updated on save.
                    val qrcodePrefix = remember { mutableStateOf(GlobalStore.qrcodePrefix.value) }
                    CollapseItem(header = {
                        Text("二维码前缀 - ")
                        Text(qrcodePrefix.value, modifier = Modifier.padding(start = 6.dp))
                    }, content = {
                        StringEditor(PreferencesKeys.QrcodePrefix.value, "二维码前缀", onValueSaved = {
                            qrcodePrefix.value = it
                            GlobalStore.qrcodePrefix.value = it
                        })
                    })
                }
                item {
                    val autoGenSnapshot = remember { mutableStateOf(GlobalStore.autoGenSnapshot.value) }
                    HorizontalDivider()
                    Row(modifier = Modifier.height(60.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("新建单据时自动创建快照", modifier = Modifier.padding(end = 12.dp))
                        // A toggle updates the local state and GlobalStore before the background
                        // save starts, so the switch and other readers see the new value even
                        // before it is persisted.
                        Switch(autoGenSnapshot.value, onCheckedChange = {
                            autoGenSnapshot.value = it
                            GlobalStore.autoGenSnapshot.value = it
                            scope { saveAutoGenSnapshot(prefMgr, it) }
                        })
                    }
                }
                item {
                    // The remote layout holds two editors (address and token) and needs 310dp. The
                    // local layout holds one editor plus the database list and uses 250dp.
                    CollapseItem(expandedHeight = if (!isRemoteDbType) 250.dp else 310.dp, content = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("数据库类型")
                            // The radio buttons only change the local selection. Nothing is
                            // persisted until one of the editors below is saved.
                            RadioButton(isLocalDbType, onClick = { databaseType.value = localDbType })
                            Text("本地")
                            RadioButton(isRemoteDbType, onClick = { databaseType.value = remoteDbType })
                            Text("远程")
                        }
                        if (isRemoteDbType) {
                            // Saving the API address is what commits the selected database type and
                            // goes back to Welcome, which sets up the new host. Saving only the
                            // token sends it with the next requests.
                            StringEditor(PreferencesKeys.RemoteDatabaseAddress.value, "Api地址", withTopSpacing = false, onValueSaved = {
                                scope {
                                    saveSettingsAndReturnToWelcome(prefMgr, databaseType, it, context)
                                }
                            })
                            StringEditor(PreferencesKeys.RemoteToken.value, "Api密钥", onValueSaved = {
                                scope { initNetForHost(it) }
                            })
                        }
                        if (isLocalDbType) {
                            // Saving a local database name also commits the selected type to
                            // preferences and goes back to Welcome, which opens that database.
                            StringEditor(PreferencesKeys.LocalDatabaseAddress.value, "数据库名称", headerContent = { inputValue, enableEdit ->
                                Row(modifier = Modifier.fillMaxWidth()) {
                                    // 选中已有数据库后填入名称并进入编辑状态
                                    DatabaseList(databaseList) {
                                        inputValue.value = it
                                        enableEdit.value = true
                                    }
                                }
                            }, onValueSaved = {
                                scope {
                                    // The callback ignores the saved value. The default save path
                                    // has already written it under LocalDatabaseAddress before
                                    // this runs.
                                    saveSettingsAndReturnToWelcomeOnly(prefMgr, databaseType, context)
                                }
                            })
                        }
                    }, header = { Text("数据库") })
                }
                // This row depends on the committed GlobalStore type, not the radio selection.
                // Choosing Local without saving does not show it.
                if (GlobalStore.databaseType.value == DatabaseType.Local.value) {
                    item {
                        HorizontalDivider()
                        // launchSingleTop keeps repeated taps from stacking the same destination,
                        // and restoreState brings back that destination's saved state if there is
                        // any.
                        Row(
                            modifier = Modifier.height(60.dp).fillMaxWidth().clickable { context.controller.navigate(Routes.BlueTooth.value) { launchSingleTop = true; restoreState = true } },
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("蓝牙通信(开发中)", modifier = Modifier.padding(end = 8.dp))
                            }
                            Icon(Icons.Filled.ChevronRight, null)
                        }
                    }
                }
                item {
                    HorizontalDivider()
                    Row(
                        modifier = Modifier.height(60.dp).fillMaxWidth().clickable { context.controller.navigate(Routes.BlueToothPrinter.value) { launchSingleTop = true; restoreState = true } },
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("蓝牙打印", modifier = Modifier.padding(end = 8.dp))
                        }
                        Icon(Icons.Filled.ChevronRight, null)
                    }
                }
                item {
                    HorizontalDivider()
                    Row(
                        modifier = Modifier.height(60.dp).fillMaxWidth().clickable { context.controller.navigate(Routes.About.value) { launchSingleTop = true; restoreState = true } },
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("关于", modifier = Modifier.padding(end = 8.dp))
                            // The badge appears only while the view model's newVersion flow holds
                            // true, and it updates as the flow changes.
                            if (newVersion) Badge(
                                modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(BadgeDefaults.containerColor).padding(3.dp)
                            ) { }
                        }
                        Icon(Icons.Filled.ChevronRight, null)
                    }
                    HorizontalDivider()
                }
            }
            // Reserves space at the bottom of the screen. With the keyboard visible, imePadding
            // alone lifts it. Otherwise the outer bottom padding is used, so the list ends above
            // the outer bar instead of under it.
            Row(
                modifier = Modifier.imePadding()
                    .padding(bottom = if (WindowInsets.isImeVisible) 0.dp else context.outerPadding.calculateBottomPadding())
                    .background(Color.White).fillMaxWidth()
            ) { }
        }
    }
}
