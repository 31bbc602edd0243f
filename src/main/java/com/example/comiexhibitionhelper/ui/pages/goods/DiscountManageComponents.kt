/*
 * Renders the discount management list as swipe-to-refresh cards. DiscountManageList collects the
 * DiscountVM's discount list into Compose state and renders each entry in a lazy column as a
 * DiscountManageListItem card. Each card shows the discount's name, type and price threshold, plus
 * either the gifted good or the reduction amount. Editing is handed back to the caller through
 * onEdit, while deleting goes through a confirmation dialog that calls the view model. After a
 * delete, a notice goes through a single file-level messager that must first be registered with
 * setDiscountMessager; until then the notice is skipped.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.lifecycle.viewmodel.compose.viewModel
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Gift
import compose.icons.fontawesomeicons.solid.Minus
import compose.icons.fontawesomeicons.solid.YenSign
import com.example.comiexhibitionhelper.data.model.Discount
import com.example.comiexhibitionhelper.data.model.DiscountVM
import com.example.comiexhibitionhelper.service.priceFormat
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.GoodImage
import com.example.comiexhibitionhelper.ui.components.LazyColumnSpacers
import com.example.comiexhibitionhelper.ui.components.RoundIcon
import com.example.comiexhibitionhelper.ui.components.RoundIconButton
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshBox
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import com.example.comiexhibitionhelper.ui.components.useAndroidScope

/**
 * One sink shared by every list item in this file; it stays null until setDiscountMessager runs,
 * and the delete path calls it with a safe call, so no messager means no notice rather than a
 * crash.
 */
private var discountMessager: ((UseMessageParams) -> Unit)? = null

/**
 * Overwrites any earlier registration, so only the most recently set messager receives delete
 * notices.
 */
fun setDiscountMessager(messager: (UseMessageParams) -> Unit) {
    discountMessager = messager
}

/**
 * One discount card: long press or the edit button calls onEdit with this discount, and the delete
 * button opens a confirmation dialog owned by this item.
 */
@Composable
fun DiscountManageListItem(discount: Discount, discountVM: DiscountVM, onEdit: (Discount) -> Unit) {
    // Remembered so the dialog's open flag survives recomposition; it is set by the delete button
    // and cleared by dismiss, cancel or a finished delete.
    val showDeleteDialog = remember { mutableStateOf(false) }
    // onClick is left empty, so a plain tap only shows the ripple from the current indication, and
    // only a long press triggers editing.
    val interactionSource = remember { MutableInteractionSource() }
    val indication = LocalIndication.current

    // 长按开始编辑
    Surface (
        modifier = Modifier.fillMaxWidth().combinedClickable(
            interactionSource = interactionSource,
            indication = indication,
            onClick = {},
            onLongClick = { onEdit(discount) }
        ),
        shape = RoundedCornerShape(4.dp),
        color = smartTheme(MaterialTheme.colorScheme.surface, Color.White),
        shadowElevation = 3.dp
    ) {
        Row (
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The image appears only for type 1 discounts whose good has a non-empty image; other
            // rows start directly with the text column.
            val img = discount.good?.img
            if (discount.type == 1 && !img.isNullOrEmpty()) {
                GoodImage(img, 80.dp, 6.dp, modifier = Modifier.padding(end = 12.dp))
            }

            Column (
                modifier = Modifier.weight(1f).fillMaxWidth().padding(start = 6.dp, top = 6.dp, bottom = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row (
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(discount.name)
                    if (!discount.isActive) {
                        Text(" (已停用)", color = Color.Red, fontSize = 3.5.em)
                    }
                }
                Row (
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The type label takes half the row width, and the threshold row fills the
                    // remaining half.
                    Row (
                        modifier = Modifier.fillMaxWidth(0.5f),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Any type other than 1 is drawn as a reduction (minus icon, orange,
                        // "满减"), so a type 3 would look the same as type 2.
                        RoundIcon(if (discount.type == 1) FontAwesomeIcons.Solid.Gift else FontAwesomeIcons.Solid.Minus, null, if (discount.type == 1) Color(76, 175, 80) else Color(255, 152, 0))
                        Text(if (discount.type == 1) "满赠" else "满减", modifier = Modifier.padding(start = 4.dp), fontSize = 4.em)
                    }
                    Row (
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RoundIcon(FontAwesomeIcons.Solid.YenSign, null, Color(0xE4, 0x62, 0x07))
                        Text("满" + priceFormat(discount.conditionPrice), modifier = Modifier.padding(start = 4.dp), fontSize = 4.em)
                    }
                }
                // Shows the good's name and goodNum as they are, e.g. good "Badge" with goodNum 2
                // gives "赠送: Badge x2".
                if (discount.type == 1 && discount.good != null) {
                    Text("赠送: " + discount.good?.name + " x" + discount.goodNum, color = Color.Gray, fontSize = 4.em)
                }
                // Only type 2 with a non-null reductionPrice shows the reduction line; a type 2
                // without a price shows none.
                if (discount.type == 2 && discount.reductionPrice != null) {
                    Text("减免: " + priceFormat(discount.reductionPrice), color = Color.Gray, fontSize = 4.em)
                }
                if (!discount.remark.isNullOrEmpty()) {
                    Text("备注: " + discount.remark, color = Color.Gray, fontSize = 3.5.em)
                }
            }

            // requiredWidth fixes the two buttons at 85dp whatever the incoming constraints, while
            // the weighted column absorbs the remaining width.
            Row (
                modifier = Modifier.padding(end = 6.dp).requiredWidth(85.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RoundIconButton(Icons.Filled.Edit, onClick = { onEdit(discount) })
                Spacer(Modifier.width(6.dp))
                RoundIconButton(Icons.Filled.Delete, smartTheme(Color.LightGray, Color.Gray), onClick = { showDeleteDialog.value = true })
            }
        }

        // 确认删除对话框
        if (showDeleteDialog.value) {
            // useAndroidScope yields a running flag and a trigger; the flag disables the confirm
            // button so repeated taps cannot start a second delete while one is in flight.
            val (deleting, deleteAction) = useAndroidScope {
                // Requires a saved discount: the !! throws if id is null when the action runs. The
                // callback passed to deleteDiscount closes the dialog and posts the notice.
                discountVM.deleteDiscount(discount.id!!) {
                    showDeleteDialog.value = false
                    // 显示提示
                    discountMessager?.invoke(UseMessageParams("优惠已删除", 180.dp))
                }
            }
            // Dismissing by tapping outside or pressing cancel only clears the flag and never
            // reaches the view model.
            AlertDialog(
                onDismissRequest = { showDeleteDialog.value = false },
                confirmButton = {
                    Button(
                        onClick = {
                            // 确认按钮
                            deleteAction()
                        },
                        enabled = !deleting.value,
                        shape = RoundedCornerShape(4.dp),
                        content = GoodsPageSingletons.confirmButtonContent
                    )
                },
                dismissButton = {
                    Button(
                        onClick = {
                            showDeleteDialog.value = false
                        },
                        shape = RoundedCornerShape(4.dp),
                        content = GoodsPageSingletons.cancelButtonContent
                    )
                },
                // The same words as the goods delete dialog.
                title = { Text("提示") },
                text = { Text("是否删除") },
                shape = RoundedCornerShape(6.dp),
                containerColor = smartTheme(MaterialTheme.colorScheme.surface, Color.White)
            )
        }
    }
}

/**
 * vm defaults to viewModel(), so the list shares its DiscountVM with other callers under the same
 * ViewModelStoreOwner.
 */
@Composable
fun DiscountManageList(
    vm: DiscountVM = viewModel(),
    onEdit: (Discount) -> Unit
) {
    // The LazyListState lives in the view model, so the scroll position lasts as long as the view
    // model rather than this composable.
    val discountListState = vm.discountListState
    val discountList = vm.discountList.collectAsState()

    // unload ends the refresh indicator; it is passed both as getDiscountList's callback and in
    // the finally on its result, so the spinner stops on either path and unload may run twice.
    SwipeRefreshBox(onRefresh = { unload ->
        vm.getDiscountList { unload() }.finally {
            unload()
        }
    }, type = SwipeRefreshType.Rolling) {
        LazyColumn (
            modifier = Modifier.fillMaxWidth().fillMaxHeight(),
            state = discountListState
        ) {
            // Keys use the discount id and fall back to 0, so at most one discount without an id
            // can be in the list, since LazyColumn keys must be unique.
            itemsIndexed(discountList.value, key = { _, item -> item.id ?: 0 }) { index, discount ->
                LazyColumnSpacers(index) {
                    DiscountManageListItem(discount, vm, onEdit)
                }
            }
        }
    }
}
