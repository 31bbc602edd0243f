/*
 * Builds the add/edit dialog for a discount rule. discountFormModal remembers each form field and
 * the dialog's visibility as Compose state, and returns them along with a reset callback and an
 * edit callback. DiscountFormDialog reads and writes those same state holders directly while the
 * user types. toDiscountDto turns the raw text fields into a typed DTO. The edit callback fills
 * the fields and then opens the dialog. Reset only clears fields, and Save only calls onSave, so
 * opening the dialog after a reset and closing it after saving are left to the caller.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.comiexhibitionhelper.data.model.Discount
import com.example.comiexhibitionhelper.data.model.DiscountDto
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.service.smartTheme

/**
 * 优惠活动表单弹窗 Hook
 */
@Composable
fun discountFormModal(): DiscountFormModalReturn {
    // Each field is remembered on its own, so values survive recomposition even though this
    // wrapper object is rebuilt every time. Numeric inputs are kept as raw strings, so partial
    // text such as "12." can be typed; parsing is deferred to toDiscountDto.
    val discountForm = DiscountFormState(
        name = remember { mutableStateOf("") },
        type = remember { mutableStateOf(1) }, // 1=满赠，2=满减
        conditionPrice = remember { mutableStateOf("") },
        selectedGood = remember { mutableStateOf<Good?>(null) },
        goodNum = remember { mutableStateOf("1") },
        reductionPrice = remember { mutableStateOf("") },
        isActive = remember { mutableStateOf(true) },
        remark = remember { mutableStateOf("") },
        id = remember { mutableStateOf<Int?>(null) }
    )
    
    // Starts hidden. DiscountFormDialog renders nothing while this is false.
    val dialogVisible = remember {
        mutableStateOf(false)
    }
    
    // 重置表单
    val resetForm: () -> Unit = remember(discountForm) {
        {
            // Restores exactly the initial defaults: type 1, goodNum "1", active on, and id null.
            // Unlike fillForm, it does not touch dialogVisible.
            with(discountForm) {
                name.value = ""
                type.value = 1
                conditionPrice.value = ""
                selectedGood.value = null
                goodNum.value = "1"
                reductionPrice.value = ""
                isActive.value = true
                remark.value = ""
                id.value = null
            }
        }
    }
    
    // 填充表单（编辑模式）
    val fillForm: (Discount) -> Unit = remember(discountForm) {
        { discount ->
            with(discountForm) {
                // Numbers are turned into text for the fields. For example, a conditionPrice of
                // 100.0 appears as "100.0", and a null goodNum falls back to "1", the same default
                // resetForm uses.
                name.value = discount.name
                type.value = discount.type
                conditionPrice.value = discount.conditionPrice.toString()
                selectedGood.value = discount.good
                goodNum.value = discount.goodNum?.toString() ?: "1"
                reductionPrice.value = discount.reductionPrice?.toString() ?: ""
                isActive.value = discount.isActive
                remark.value = discount.remark ?: ""
                // The discount's id is copied here but is not passed to toDiscountDto, so the
                // caller must read form.id to know which record is being edited.
                id.value = discount.id
            }
            // Fields are written before the dialog becomes visible, so it first appears already
            // filled.
            dialogVisible.value = true
        }
    }
    
    // Hands out the very same MutableState objects, so edits made in DiscountFormDialog are
    // visible to whoever holds this return value.
    return DiscountFormModalReturn(
        form = discountForm,
        dialogVisible = dialogVisible,
        resetForm = resetForm,
        onEdit = fillForm
    )
}

/**
 * 优惠活动表单弹窗组件
 */
@Composable
fun DiscountFormDialog(
    formReturn: DiscountFormModalReturn,
    onSave: () -> Unit
) {
    // viewModel() returns the GoodsModel of the nearest ViewModelStoreOwner. Its goodList supplies
    // the options for the gift dropdown.
    val goodsModel: GoodsModel = viewModel()
    val goodList by goodsModel.goodList.collectAsState()
    
    // This early return comes after the viewModel and collectAsState calls, so those calls run on
    // every composition whether or not the dialog is shown.
    if (!formReturn.dialogVisible.value) return
    
    // Tapping outside or pressing Cancel only hides the dialog; the field values stay until
    // resetForm or fillForm runs. Save calls onSave and does not hide anything itself.
    AlertDialog(
        onDismissRequest = {
            formReturn.dialogVisible.value = false
        },
        confirmButton = {
            Button(
                onClick = onSave,
                shape = RoundedCornerShape(4.dp)
            ) { Text("保存") }
        },
        dismissButton = {
            Button(
                onClick = { formReturn.dialogVisible.value = false },
                shape = RoundedCornerShape(4.dp)
            ) { Text("取消") }
        },
        title = { Text("优惠活动配置") },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 活动名称
                OutlinedTextField(
                    value = formReturn.form.name.value,
                    onValueChange = { formReturn.form.name.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("活动名称") }
                )
                
                Spacer(modifier = Modifier.height(16.dp))
                
                // 优惠类型
                Text("优惠类型", style = MaterialTheme.typography.labelMedium)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The whole row is the click target with the RadioButton role. The button
                    // inside has onClick = null, so it only displays the selection and does not
                    // handle taps on its own.
                    Row(
                        modifier = Modifier
                            .selectable(
                                selected = formReturn.form.type.value == 1,
                                onClick = { formReturn.form.type.value = 1 },
                                role = Role.RadioButton
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        RadioButton(
                            selected = formReturn.form.type.value == 1,
                            onClick = null
                        )
                        Text("满赠", modifier = Modifier.padding(start = 4.dp))
                    }
                    // Same pattern for type 2. Switching types keeps the values of the hidden
                    // type's fields in state.
                    Row(
                        modifier = Modifier
                            .selectable(
                                selected = formReturn.form.type.value == 2,
                                onClick = { formReturn.form.type.value = 2 },
                                role = Role.RadioButton
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        RadioButton(
                            selected = formReturn.form.type.value == 2,
                            onClick = null
                        )
                        Text("满减", modifier = Modifier.padding(start = 4.dp))
                    }
                }
                
                Spacer(modifier = Modifier.height(16.dp))
                
                // 条件金额
                OutlinedTextField(
                    value = formReturn.form.conditionPrice.value,
                    onValueChange = { formReturn.form.conditionPrice.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("满减金额 (元)") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal
                    )
                )
                
                Spacer(modifier = Modifier.height(16.dp))
                
                // 满赠商品（当优惠类型为满赠时显示）
                if (formReturn.form.type.value == 1) {
                    // Because this is remembered inside the type-1 branch, it is discarded when
                    // the type changes to 2. Switching back starts with the menu collapsed.
                    var expanded by remember { mutableStateOf(false) }
                    
                    // Every expand request flips the current value, so tapping the anchor both
                    // opens and closes the menu.
                    ExposedDropdownMenuBox(
                        expanded = expanded,
                        onExpandedChange = { expanded = !expanded }
                    ) {
                        // Read-only display with an empty onValueChange. It shows the chosen
                        // good's name, or a placeholder while selectedGood is null. menuAnchor
                        // positions the dropdown under this field.
                        TextField(
                            value = formReturn.form.selectedGood.value?.name ?: "选择赠送商品",
                            onValueChange = {},
                            readOnly = true,
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                            modifier = Modifier
                                .menuAnchor()
                                .fillMaxWidth()
                        )
                        
                        ExposedDropdownMenu(
                            expanded = expanded,
                            onDismissRequest = { expanded = false }
                        ) {
                            // One item per good. An empty goodList gives an empty menu, and the
                            // selection then stays null. Each label joins the good's name and
                            // price, for example "Badge - ¥15.0" when the price is 15.0.
                            goodList.forEach { good ->
                                DropdownMenuItem(
                                    text = { Text("${good.name} - ¥${good.price}") },
                                    onClick = {
                                        formReturn.form.selectedGood.value = good
                                        expanded = false
                                    }
                                )
                            }
                        }
                    }
                    
                    // Only the text is constrained by the Number keyboard. Any string, including
                    // "" or "0", is stored, and toDiscountDto decides what becomes of it.
                    Spacer(modifier = Modifier.height(8.dp))
                    
                    // 赠送商品数量
                    OutlinedTextField(
                        value = formReturn.form.goodNum.value,
                        onValueChange = { formReturn.form.goodNum.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("赠送数量") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number
                        )
                    )
                }
                
                // 优惠减免金额（当优惠类型为满减时显示）
                if (formReturn.form.type.value == 2) {
                    // This field is shown only for type 2. Any value typed here is ignored by
                    // toDiscountDto while the type is 1.
                    OutlinedTextField(
                        value = formReturn.form.reductionPrice.value,
                        onValueChange = { formReturn.form.reductionPrice.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("减免金额") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Decimal
                        )
                    )
                }
                
                Spacer(modifier = Modifier.height(16.dp))
                
                // 启用状态
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("启用优惠")
                    // Writes straight into isActive, which defaults to true in both the initial
                    // state and resetForm.
                    Switch(
                        checked = formReturn.form.isActive.value,
                        onCheckedChange = { formReturn.form.isActive.value = it }
                    )
                }
                
                Spacer(modifier = Modifier.height(16.dp))
                
                // 备注
                OutlinedTextField(
                    value = formReturn.form.remark.value,
                    onValueChange = { formReturn.form.remark.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("备注") },
                    singleLine = false,
                    maxLines = 3
                )
            }
        },
        containerColor = smartTheme(
            MaterialTheme.colorScheme.surface,
            Color.White
        )
    )
}

/**
 * 将优惠活动表单状态转换为DTO
 */
fun DiscountFormState.toDiscountDto(): DiscountDto {
    // Builds the DTO by parsing the raw strings. An empty or non-numeric conditionPrice becomes
    // 0.0, so "abc" → 0.0 and "99.5" → 99.5. goodId and goodNum are sent only for type 1, and
    // there an unparseable goodNum becomes null rather than 1. reductionPrice is sent only for
    // type 2 and also becomes null when unparseable. An empty remark becomes null, while a remark
    // of only spaces is kept as is.
    return DiscountDto(
        name = name.value,
        type = type.value,
        conditionPrice = conditionPrice.value.toDoubleOrNull() ?: 0.0,
        goodId = if (type.value == 1) selectedGood.value?.id else null,
        goodNum = if (type.value == 1) goodNum.value.toIntOrNull() else null,
        reductionPrice = if (type.value == 2) reductionPrice.value.toDoubleOrNull() else null,
        isActive = isActive.value,
        remark = remark.value.takeIf { it.isNotEmpty() }
    )
}
