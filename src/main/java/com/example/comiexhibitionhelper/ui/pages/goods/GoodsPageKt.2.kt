package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Dp
import com.drake.net.scope.AndroidScope
import com.example.comiexhibitionhelper.data.model.DiscountVM
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodDto
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import kotlinx.coroutines.Job

/**
 * While this is null, every message below is skipped without any error.
 */
private var messager: ((UseMessageParams) -> Job)? = null

// With a single selection that good is used, otherwise the first good that already belongs to a set.
internal fun selectGoodAndClose(
    callback: (uuid: String, name: String) -> Unit,
    showPickerDialog: MutableState<Boolean>,
    selectedGoods: State<SnapshotStateList<Good>>,
) {
    val single = selectedGoods.value.size == 1
    val selected = if (single) selectedGoods.value.first() else selectedGoods.value.firstOrNull { !it.setIds.isNullOrEmpty() }
    // With no selection or no match, uuid becomes the string "null" and name becomes empty.
    val uuid = selected?.uuid ?: selected?.id.toString()
    val name = selected?.name.orEmpty()
    callback(uuid, name)
    showPickerDialog.value = false
}

internal fun selectGoodAndCloseWithFlag(
    callback: (uuid: String, name: String, isManyof1: Boolean) -> Unit,
    showPickerDialog: MutableState<Boolean>,
    selectedGoods: State<SnapshotStateList<Good>>,
) {
    val single = selectedGoods.value.size == 1
    val selected = if (single) selectedGoods.value.first() else selectedGoods.value.firstOrNull { !it.setIds.isNullOrEmpty() }
    // The flag passed to the callback is always true.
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
    // Unparsable price or stock becomes 0. With the checkbox on, selected ids 3 and 7 give setIds
    // "3,7"; with it off, setIds is null.
    val good2Add = GoodDto(
        name = goodForm.name.value,
        price = goodForm.price.value.text.toDoubleOrNull() ?: 0.0,
        remark = goodForm.remark.value,
        tags = goodForm.tags.map { it.name },
        setIds = if (useCheckbox.value) selectedGoods.value.joinToString(",") { it.id.toString() } else null,
        stock = goodForm.stock.value.text.toIntOrNull() ?: 0
    )
    return vm.addGood(good2Add) {
        onDismiss()
        showAddDialog.value = false
        // useCheckbox is read again when this block runs, not when the request was built.
        if (useCheckbox.value) vm.triggerCheckboxes()
        vm.getGoodList()
        ticketsViewModel.getTagList_2()
        ticketsViewModel.reset()
        messager?.invoke(UseMessageParams("商品已添加", Dp(180f)))
    }
}

internal fun submitDiscount(
    state: DiscountFormState,
    vm: DiscountVM,
    onDismiss: () -> Unit,
    pendingAdd: MutableState<Boolean>,
) {
    // The DTO is built before validation and dropped if any check returns early.
    val discount = state.toDiscountDto()
    if (state.name.value.isBlank()) {
        messager?.invoke(UseMessageParams("请输入优惠名称", Dp(180f)))
        return
    }
    // Text such as "0", "-5" or "abc" fails here.
    if (state.conditionPrice.value.toDoubleOrNull()?.let { it > 0 } != true) {
        messager?.invoke(UseMessageParams("请输入有效的满足金额", Dp(180f)))
        return
    }
    // Type 1 needs a gift good and a count above 0. Any other type needs a reduction above 0
    // instead.
    val send = state.type.value == 1
    if (send) {
        if (state.selectedGood.value == null) {
            messager?.invoke(UseMessageParams("请选择赠送商品", Dp(180f)))
            return
        }
        if (state.goodNum.value.toIntOrNull()?.let { it > 0 } != true) {
            messager?.invoke(UseMessageParams("请输入有效的赠送数量", Dp(180f)))
            return
        }
    } else if (state.reductionPrice.value.toDoubleOrNull()?.let { it > 0 } != true) {
        messager?.invoke(UseMessageParams("请输入有效的减免金额", Dp(180f)))
        return
    }
    vm.addDiscount(discount) {
        onDismiss()
        pendingAdd.value = false
        messager?.invoke(UseMessageParams("优惠已添加", Dp(180f)))
    }
}
