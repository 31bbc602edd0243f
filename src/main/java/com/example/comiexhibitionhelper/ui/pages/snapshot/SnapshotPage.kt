/*
 * Renders the snapshot screen: a top bar with a filter drawer and an add menu, a pull-to-refresh
 * list of ticket snapshots, and dialogs for QR display and for replacing an existing snapshot.
 * Every composable here gets the same SnapshotVM through viewModel(), so the list, the selected
 * snapshot and currentSnapshot are shared between the page and its rows. Scanned or picked QR text
 * goes through onSnapshotInput, which creates a snapshot, opens a confirmation alert when the id
 * already exists, or reports an error. Messages go through the file-level messager, which
 * SnapshotPage sets on each composition.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MarkAsUnread
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.QrcodeType
import com.example.comiexhibitionhelper.data.model.SnapshotState
import com.example.comiexhibitionhelper.data.model.SnapshotVM
import com.example.comiexhibitionhelper.data.model.TicketSnapshot
import com.example.comiexhibitionhelper.service.formatDate
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.QrDialog
import com.example.comiexhibitionhelper.ui.components.RoundIcon
import com.example.comiexhibitionhelper.ui.components.RoundIconButton
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.SnapshotStateChip
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshBox
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import com.example.comiexhibitionhelper.ui.components.useQrScanner
import com.example.comiexhibitionhelper.ui.components.useQrSelector
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the message function from the latest SnapshotPage composition and stays null until that
 * page has composed once. showError and the create-success message read it when they run, while
 * the QR hooks get the value it has at composition.
 */
private var messager: ((UseMessageParams) -> Job)? = null

@Composable
fun SnapshotListItem(
	snapshot: TicketSnapshot,
	nav: () -> Unit
) {
	// Within the same ViewModelStoreOwner this is the same SnapshotVM the page uses, so the
	// selection and currentSnapshot are shared with SnapshotPage.
	val vm = viewModel<SnapshotVM>()
	val selectedSnapshot = vm.selectedSnapshot.collectAsState()
	val openQrDialog = remember { mutableStateOf(false) }

	Surface(
		modifier = Modifier.fillMaxWidth(),
		shape = RoundedCornerShape(4.dp),
		color = smartTheme(
			MaterialTheme.colorScheme.surface, Color.White
		),
		shadowElevation = 3.dp
	) {
		Column(
			modifier = Modifier.padding(start = 6.dp, top = 6.dp, bottom = 6.dp),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start
		) {
			Row(
				modifier = Modifier
					.fillMaxWidth()
					.fillMaxHeight(),
				horizontalArrangement = Arrangement.SpaceBetween,
				verticalAlignment = Alignment.CenterVertically
			) {
				Column(
					verticalArrangement = Arrangement.Top,
					horizontalAlignment = Alignment.Start
				) {
					Row(
						horizontalArrangement = Arrangement.Start,
						verticalAlignment = Alignment.Top
					) {
						// The icon is tinted primary only when this row's id equals the view
						// model's selected snapshot id, and gray otherwise, including when nothing
						// is selected.
						RoundIcon(
							icon = Icons.Default.MarkAsUnread,
							size = 18.dp,
							tint = if (selectedSnapshot.value?.id == snapshot.id) MaterialTheme.colorScheme.primary else Color.Gray,
							padding = 4.dp
						)
						Text("ID:", modifier = Modifier.padding(start = 4.dp), fontSize = 5.em)
						Text(snapshot.id, modifier = Modifier.padding(start = 4.dp), fontSize = 5.em)
					}
					Text(formatDate(snapshot.createTime))
				}
				Row(
					modifier = Modifier.padding(end = 6.dp),
					horizontalArrangement = Arrangement.Start,
					verticalAlignment = Alignment.CenterVertically
				) {
					SnapshotStateChip(
						modifier = Modifier
							.padding(end = 4.dp)
							.scale(0.8f),
						snapshot = snapshot,
						onClick = remember {
							{
								// The chip only opens the local QR dialog and does not change the
								// snapshot's state.
								openQrDialog.value = true
							}
						}
					)
					RoundIconButton(
						imageVector = Icons.AutoMirrored.Filled.ReceiptLong,
						onClick = remember(vm, snapshot, nav) {
							{
								// currentSnapshot is assigned before nav() runs, so it is already
								// set when the navigation callback executes.
								vm.currentSnapshot = snapshot
								nav()
							}
						}
					)
				}

			}
		}
	}
	if (openQrDialog.value) {
		// Each entry becomes a [name, number-as-string] pair. The dialog is opened in State mode
		// without a prefix and is closed by resetting openQrDialog.
		QrDialog(
			id = snapshot.id,
			createTime = snapshot.createTime,
			list = snapshot.list.map { arrayOf(it.name, it.number.toString()) },
			state = snapshot.state,
			mode = QrcodeType.State.value,
			withPrefix = false,
			onDismissRequest = {
				openQrDialog.value = false
			}
		)
	}
}

@Composable
fun SnapshotList(
	controller: NavHostController = rememberNavController()
) {
	val vm = viewModel<SnapshotVM>()
	val listState = vm.snapshotListState
	val snapshotList = vm.snapshotList.collectAsState()
	// Remembered per vm so SwipeRefreshBox gets a stable refresh callback. unload is passed to
	// getSnapshotList as its callback and also to the returned object's finally.
	val loadData = remember(vm) {
		{ unload: () -> Unit ->
			vm.getSnapshotList {
				unload()
			}.finally {
				unload()
			}
			// Returns Unit explicitly so the lambda's type does not depend on what finally
			// returns.
			Unit
		}
	}
	val snapshotFilter = useSnapshotFilter()

	SwipeRefreshBox(
		onRefresh = loadData,
		type = SwipeRefreshType.Rolling,
	) {
		LazyColumn(
			modifier = Modifier
				.fillMaxWidth()
				.fillMaxHeight(),
			state = listState,
		) {
			// newest first, then filtered, then grouped by state: New, Pending, Finished
			val sortedList = snapshotList.value
				.sortedWith(SnapshotTimeDescending())
				.filter(snapshotFilter)
				.sortedWith { a, b ->
					when {
						// sortedWith is stable, so this pass groups by state and keeps
						// newest-first order inside each group. For example, with a = Finished and
						// b = New, no branch returns -1, so the result is 1 and New sorts first.
						a.state == b.state -> 0
						a.state == SnapshotState.New.value && b.state != SnapshotState.New.value -> -1
						// Pending before Finished. With a = Pending and b = New the else branch
						// returns 1, so New still leads.
						a.state == SnapshotState.Pending.value && b.state == SnapshotState.Finished.value -> -1
						else -> 1
					}
				}

			// Items are keyed through the lambda that picks each snapshot's id, and the content
			// type is derived from the same sorted list.
			items(
				sortedList.size,
				key = SnapshotItemKey({ _, snapshot -> snapshot.id }, sortedList),
				contentType = SnapshotItemContentType(sortedList)
			) { index ->
				// Each item opens the detail page on the snapshot-detail route.
				with(SnapshotItemContent(sortedList, controller)) { invoke(index) }
			}
		}
	}
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SnapshotPage(
	context: AppUIContext = AppUIContext(
		navController = rememberNavController(),
		innerPadding = PaddingValues()
	)
) {
	// Reassigned on every recomposition, so later calls to showError use the current context's
	// message function.
	messager = context.useMessage
	val vm = viewModel<SnapshotVM>()
	val snapshotList = vm.snapshotList.collectAsState()
	val showUpdateAlert = remember { mutableStateOf(false) }
	// The MutableState itself is passed to convertData. The alert and the branches of
	// onSnapshotInput then read its value after that call.
	val updateType = remember { mutableStateOf<String?>(null) }
	val updateSnapshot = remember { mutableStateOf<TicketSnapshot?>(null) }
	val showBottomSheet = remember { mutableStateOf(false) }
	val drawerState = rememberDrawerState(DrawerValue.Closed)
	val scope = rememberCoroutineScope()

	// The function reads snapshotList.value when it runs, so the duplicate check sees the list as
	// it is at scan time, not at remember time.
	val onSnapshotInput = remember(vm, snapshotList) {
		fun(qrcode: String) {
			val data = vm.convertData(qrcode, updateType)
			// If convertData returns null, data?.id is null and no String id matches, so
			// hasSnapshot is false.
			val hasSnapshot =
				snapshotList.value
					.firstOrNull { it.id == data?.id } !== null
			// Branch order matters. An existing id always goes to the alert first. A State-type
			// code whose id is not in the list is rejected even if it parsed. Only a parsed code
			// of another type is created.
			when {
				hasSnapshot -> {
					updateSnapshot.value = data
					showUpdateAlert.value = true
				}

				updateType.value == QrcodeType.State.value -> {
					showError("没有此快照，无法更新状态")
				}

				data !== null -> {
					// The first lambda is the error callback. The trailing lambda runs on success,
					// reloads the list and posts a confirmation.
					vm.createSnapshot(data, {
						showError("发生错误，请检查ID是否重复")
					}) {
						// The list is reloaded after a successful create so the new item appears.
						vm.getSnapshotList()
						messager?.invoke(
							UseMessageParams(
								text = "已同步快照"
							)
						)
					}
				}

				else -> {
					showError("发生错误，数据解析失败")
				}
			}
		}
	}

	// Only the first component, the launcher, is used. Both the camera scanner and the gallery
	// picker feed the same onSnapshotInput.
	val (qrScanner) = useQrScanner(messager, onSnapshotInput)
	val (qrSelector) = useQrSelector(messager, onSnapshotInput)

	// Enabled only while the drawer is open, so Back closes the drawer instead of leaving the
	// page. The close call runs in a coroutine launched from scope.
	BackHandler(drawerState.isOpen) {
		scope.launch {
			SnapshotDrawerClose(drawerState).execute()
		}
	}

	// Gestures are enabled only while the drawer is open: it can be swiped shut but not swiped
	// open, and the menu button is the only way to open it.
	ModalNavigationDrawer(
		drawerContent = SnapshotPageSingletons.filterDrawerContent,
		modifier = Modifier.fillMaxHeight(),
		drawerState = drawerState,
		gesturesEnabled = drawerState.isOpen,
	) {
		Scaffold(
			topBar = {
				TopAppBar(
					title = {
						Row(
							verticalAlignment = Alignment.CenterVertically
						) {
							Text("快照 ")
						}
					},
					modifier = Modifier.shadow(6.dp),
					actions = {
						TooltipBox(
							positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(-70.dp),
							tooltip = {
								PlainTooltip {
									Text("菜单")
								}
							},
							state = rememberTooltipState()
						) {
							IconButton(
								onClick = {
									scope.launch {
										SnapshotDrawerToggle(drawerState).execute()
									}
								}
							) {
								Icon(Icons.Filled.Menu, contentDescription = null)
							}
						}
						TooltipBox(
							positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(-70.dp),
							tooltip = {
								PlainTooltip {
									Text("添加快照")
								}
							},
							state = rememberTooltipState()
						) {
							IconButton(
								onClick = {
									showBottomSheet.value = true
								}
							) {
								Icon(Icons.Default.QrCodeScanner, contentDescription = null)
							}
						}
					}
				)
			}
		) { p ->
			Column {
				// An empty white strip as tall as the Scaffold's top inset keeps the list below
				// the app bar.
				Row(
					modifier = Modifier
						.height(p.calculateTopPadding())
						.background(Color.White)
						.fillMaxWidth()
				) {
				}
				// weight(1f) lets the list take all height left between the top and bottom strips.
				Row(
					modifier = Modifier
						.weight(1f)
						.padding(horizontal = 10.dp, vertical = 0.dp)
				) {
					SnapshotList(context.controller)
				}
				// The bottom strip uses the outer context's padding, not the Scaffold's, to clear
				// the app's bottom inset.
				Row(
					modifier = Modifier
						.height(context.outerPadding.calculateBottomPadding())
						.background(Color.White)
						.fillMaxWidth()
				) {
				}
			}
		}
	}
	// The sheet offers camera or gallery input. Each choice starts its launcher and then closes
	// the sheet.
	if (showBottomSheet.value) {
		ModalBottomSheet(
			onDismissRequest = {
				showBottomSheet.value = false
			}
		) {
			HorizontalDivider()
			ListItem(
				headlineContent = { Text("扫描二维码") },
				modifier = Modifier.clickable {
					qrScanner()
					showBottomSheet.value = false
				},
				leadingContent = { Icon(Icons.Default.QrCodeScanner, contentDescription = null) }
			)
			HorizontalDivider()
			ListItem(
				headlineContent = { Text("从相册选择") },
				modifier = Modifier.clickable {
					qrSelector()
					showBottomSheet.value = false
				},
				leadingContent = { Icon(Icons.Default.Image, contentDescription = null) }
			)
			HorizontalDivider()
		}
	}
	if (showUpdateAlert.value) {
		// On confirm, a State-type code only updates the stored state by id. Any other type
		// overrides the whole snapshot. Both reload the list and close the alert in their
		// callbacks. currentSnapshot is then set right away from the list as it is before that
		// reload. Its `!!` depends on the id being present, which onSnapshotInput checked before
		// opening the alert. Cancel only closes the alert and leaves updateSnapshot set.
		AlertDialog(
			shape = RoundedCornerShape(6.dp),
			containerColor = smartTheme(
				MaterialTheme.colorScheme.surface, Color.White
			),
			onDismissRequest = { showUpdateAlert.value = false },
			title = {
				Text(if (updateType.value == QrcodeType.State.value) "状态变化" else "ID重复")
			},
			text = {
				Text(if (updateType.value == QrcodeType.State.value) "是否更新单据状态?" else "是否覆盖旧的快照?")
			},
			confirmButton = {
				Button(
					onClick = {
						if (updateType.value == QrcodeType.State.value) {
							// Only the id and the new state of the scanned data are sent. Other
							// fields in the code are ignored.
							vm.updateSnapshotState(
								updateSnapshot.value!!.id,
								updateSnapshot.value!!.state
							) {
								vm.getSnapshotList()
								showUpdateAlert.value = false
							}
						} else {
							// Replaces the stored snapshot with the parsed data under the same id.
							vm.overrideSnapshot(updateSnapshot.value!!) {
								vm.getSnapshotList()
								showUpdateAlert.value = false
							}
						}
						vm.currentSnapshot = snapshotList.value.firstOrNull { it.id == updateSnapshot.value!!.id }!!
					},
					shape = RoundedCornerShape(4.dp)
				) {
					Text("确定")
				}
			},
			dismissButton = {
				Button(
					onClick = {
						showUpdateAlert.value = false
					},
					shape = RoundedCornerShape(4.dp)
				) {
					Text("取消")
				}
			}
		)
	}
}

/**
 * Shows the message as an error snackbar; nothing is shown while messager is null.
 */
private fun showError(message: String) {
	messager?.invoke(
		UseMessageParams(
			text = message, type = SnackbarType.Error
		)
	)
}
