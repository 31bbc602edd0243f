/*
 * Builds a Compose dialog for entering or editing a good, plus a tag picker for that good.
 * goodFormModal remembers the form fields and returns them with a visibility flag, a reset
 * function and a fill function, so a caller can open the form blank or preloaded from a Good.
 * FormDialog takes that bundle and a TicketsModel and shows either the good form or the tag
 * picker, chosen by a remembered route string. Tags picked in the picker are appended to the
 * form's tag list when the picker is confirmed. Creating and deleting tags goes through
 * TicketsModel, and saving the good is left to the caller's onConfirm.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.drake.net.scope.AndroidScope
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.Tag
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.service.priceFormat
import com.example.comiexhibitionhelper.ui.components.ActionModalDialog
import com.example.comiexhibitionhelper.ui.components.GoodImageUploadSection
import com.example.comiexhibitionhelper.ui.components.ModalButtonGroup
import com.example.comiexhibitionhelper.ui.components.useAndroidScope

@Composable
fun goodFormModal(): GoodFormModalReturn {
    // Every field is remembered, so the values survive recomposition. The GoodForm built on each
    // pass only wraps these same state holders, which means writes through goodForm reach the
    // remembered state.
    val formVisible = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val price = remember { mutableStateOf(TextFieldValue()) }
    val stock = remember { mutableStateOf(TextFieldValue()) }
    val remark = remember { mutableStateOf("") }
    val tags = remember { mutableStateListOf<Tag>() }
    val uuid = remember { mutableStateOf("") }
    val img = remember { mutableStateOf("") }
    val goodForm = GoodForm(name, price, stock, remark, uuid, tags, img)

    // Price and stock are cleared with copy(text = "") so the rest of each TextFieldValue is kept
    // and only its text is emptied.
    fun reset() {
        goodForm.name.value = ""
        goodForm.price.value = goodForm.price.value.copy(text = "")
        goodForm.stock.value = goodForm.stock.value.copy(text = "")
        goodForm.remark.value = ""
        goodForm.uuid.value = ""
        goodForm.img.value = ""
        goodForm.tags.clear()
    }

    // Sets formVisible first and then overwrites every field from the good. Null remark, uuid and
    // img become empty strings, and price and stock are shown through toString(). Tags are
    // replaced only when good.tags is non-null, so a good with null tags leaves the previous chips
    // in place.
    fun fillForm(good: Good) {
        formVisible.value = true
        goodForm.name.value = good.name
        goodForm.price.value = goodForm.price.value.copy(text = good.price.toString())
        goodForm.stock.value = goodForm.stock.value.copy(text = good.stock.toString())
        goodForm.remark.value = good.remark ?: ""
        goodForm.uuid.value = good.uuid ?: ""
        goodForm.img.value = good.img ?: ""
        good.tags?.let {
            goodForm.tags.clear()
            goodForm.tags.addAll(it)
        }
    }

    // The two local functions are handed out as references, so callers can reset or fill this
    // remembered state from outside composition, for example from a click handler.
    return GoodFormModalReturn(goodForm, formVisible, ::reset, ::fillForm)
}

@Composable
fun tagEditForm(): TagEditFormReturn {
    // A fresh set of remembered editor state is made for each call site. FormDialog therefore owns
    // its own tag name text and its own picker selection.
    val tagList = remember { mutableStateListOf<String>() }
    val tagName = remember { mutableStateOf("") }
    val selectedTags = remember { mutableStateListOf<Tag>() }
    return TagEditFormReturn(tagList, tagName, selectedTags)
}

/**
 * A thin wrapper that fixes the dialog width at 430 dp. By default dismissing only hides the
 * dialog, while the tag picker passes closeTagEditor so that dismissing also resets the picker.
 */
@Composable
fun GoodFormDialog(
    visible: MutableState<Boolean>,
    buttonGroup: ModalButtonGroup,
    onDismiss: () -> Unit = { visible.value = false },
    content: @Composable ColumnScope.() -> Unit
) {
    ActionModalDialog(
        visible = visible,
        width = 430.dp,
        buttonGroup = buttonGroup,
        onDismissRequest = onDismiss,
        content = content
    )
}

/**
 * onConfirm is the right button of the good form and must return an AndroidScope. showStock only
 * hides the stock field; form.stock keeps whatever value it already had.
 */
@Composable
fun FormDialog(
    goodFormModalReturn: GoodFormModalReturn,
    ticketsModel: TicketsModel,
    showStock: Boolean = true,
    onConfirm: () -> AndroidScope
) {
    // The full tag list is collected as Compose state, so the picker and the duplicate check in
    // onSend always read the latest list.
    val fullTags = ticketsModel.fullTagList.collectAsState()
    val (form, formVisible, resetForm, fillForm) = goodFormModalReturn
    val (tagList, tagName, selectedTags, clearTagEditor) = tagEditForm()

    // route and tagMode are remembered outside the visibility check, so they outlive a hide and
    // show of the dialog. The route is a plain string: only ModalRoutes.Form selects the good
    // form, and any other value falls to the tag picker branch.
    val route = remember { mutableStateOf<String>(ModalRoutes.Form.value) }
    val tagMode = remember { mutableStateOf(TagMode.Normal.value) }

    val context = LocalContext.current

    // Brings the dialog back from the picker to the good form and switches delete mode off, so the
    // next visit to the picker starts in Normal mode.
    fun closeTagEditor() {
        clearTagEditor()
        route.value = ModalRoutes.Form.value
        tagMode.value = TagMode.Normal.value
    }

    if (formVisible.value) {
        // This state and the deletion scope are created inside the visibility check. They leave
        // composition while the form is hidden and start again from null on the next open.
        val tagToDelete = remember { mutableStateOf<Tag?>(null) }
        val (isRunning, runTagDelete) = useAndroidScope {
            // The cast fails at runtime if the tag has no id or tagToDelete is still null, so
            // runTagDelete must only be called after tagToDelete is set.
            ticketsModel.deleteTag(tagToDelete.value?.id as Int) {
                // After the model finishes the deletion, the deleted tag is also dropped from the
                // current selection, so it cannot be added to the form afterwards.
                selectedTags.removeIf { it.name === tagToDelete.value?.name }
            }
        }

        // A blank name does nothing. A name that exactly matches an existing tag shows a short
        // toast and is not sent. Otherwise the tag is created, and the input is cleared only in
        // the model's callback. For example, "A" when "A" already exists gives the toast, while
        // "B" is created and the field is emptied.
        fun onSend() {
            if (tagName.value.isNotBlank()) {
                val dupTag = fullTags.value.any { it.name == tagName.value }
                if (dupTag)
                    Toast.makeText(context, "标签已存在", Toast.LENGTH_SHORT).show()
                else
                    ticketsModel.createTag(tagName.value) { tagName.value = "" }
            }
        }

        when (route.value) {
            ModalRoutes.Form.value -> {
                var enableForm: Boolean
                with(form) {
                    // The right button is enabled only when the name is non-empty and the price
                    // text parses to a number of zero or more. An empty name or a price of ""
                    // keeps it disabled.
                    enableForm = name.value.isNotEmpty() && price.value.text.toDoubleOrNull() != null && price.value.text.toDouble() >= 0
                }
                // The left button resets every form field but keeps the dialog open. The right
                // button runs the caller's onConfirm.
                GoodFormDialog(
                    formVisible,
                    ModalButtonGroup(
                        "重置",
                        Icons.Filled.Refresh,
                        rightEnable = enableForm,
                        onLeftClick = resetForm,
                        onRightClick = onConfirm
                    )
                ) {
                    OutlinedTextField(
                        label = { Text("商品名称") },
                        value = form.name.value,
                        onValueChange = {
                            form.name.value = it
                        },
                        singleLine = true
                    )

                    // Text ending in '.' or blank text is stored unchanged, so a decimal can be
                    // typed in steps. Otherwise the text is trimmed: a trailing non-digit is
                    // dropped, and a trailing digit sends the parsed number through priceFormat.
                    // For example, "12a" becomes "12", while "3.5" is parsed to 3.5 and passed to
                    // priceFormat. Unparsable text ending in a digit is formatted as 0.0.
                    OutlinedTextField(
                        label = { Text("价格") },
                        value = form.price.value,
                        onValueChange = {
                            // 允许以.结尾
                            var wrappedValue = it.text
                            if (!wrappedValue.endsWith('.') && wrappedValue.isNotBlank()) {
                                // 去除首尾空格
                                wrappedValue = wrappedValue.trim()
                                // 如果末尾不是数字则去掉最后一个字符
                                if (wrappedValue.last().toString().toIntOrNull() == null) {
                                    // Only one character is removed, so pasted text with several
                                    // trailing non-digits keeps all but the last of them.
                                    wrappedValue = wrappedValue.substring(0, wrappedValue.lastIndex)
                                } else {
                                    // 转换为数字再转回String，格式化
                                    wrappedValue = priceFormat(wrappedValue.toDoubleOrNull() ?: 0.0)
                                }
                            }
                            form.price.value = it.copy(text = wrappedValue)
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )

                    // Anything that does not parse as an Int turns into an empty string, so a
                    // non-digit or a number beyond Int range clears the whole field. Leading zeros
                    // go away: "007" becomes "7".
                    if (showStock) OutlinedTextField(
                        label = { Text("库存") },
                        value = form.stock.value,
                        onValueChange = {
                            form.stock.value = it.copy(text = it.text.toIntOrNull()?.toString() ?: "")
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true
                    )

                    OutlinedTextField(
                        label = { Text("备注") },
                        value = form.remark.value,
                        onValueChange = { form.remark.value = it },
                        singleLine = true
                    )

                    OutlinedTextField(
                        label = { Text("UUID") },
                        value = form.uuid.value,
                        onValueChange = { form.uuid.value = it },
                        singleLine = true
                    )

                    // 图片上传功能
                    GoodImageUploadSection(
                        selectedImageFileName = form.img.value,
                        onImageSelected = { imagePath ->
                            Log.d("FormModal", "图片选择回调: $imagePath")
                            form.img.value = imagePath
                            Log.d("FormModal", "form.img.value 已更新为: ${form.img.value}")
                        },
                    )

                    // The chips below list the form's own tags, and the last chip opens the tag
                    // picker.
                    Text("标签", modifier = Modifier.padding(top = 4.dp))

                    FlowRow() {
                        form.tags.forEach { tag ->
                            InputChip(
                                selected = false,
                                onClick = { },
                                label = { Text(tag.name) },
                                modifier = Modifier.padding(end = 6.dp),
                                trailingIcon = {
                                    Icon(
                                        Icons.Filled.Close,
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(15.dp)
                                            .clickable {
                                                // Removing a tag here also makes it show up in the
                                                // picker again, because the picker hides only tags
                                                // whose names are already in form.tags.
                                                form.tags.removeIf { it.name === tag.name }
                                            }
                                    )
                                }
                            )
                        }

                        // This chip only changes the route. The form's values stay in place while
                        // the picker is shown.
                        InputChip(
                            selected = true,
                            label = {
                                Text("选择标签")
                            },
                            onClick = {
                                route.value = ModalRoutes.Tags.value
                            }
                        )
                    }
                }

            }

            else -> {
                // The tags chosen in the picker are copied into the form first, and then
                // closeTagEditor runs its clear step and returns to the form. Returning null fits
                // the AndroidScope-returning shape that onRightClick expects, without starting any
                // work.
                fun addSelectedTags(): AndroidScope? {
                    form.tags.addAll(selectedTags)
                    closeTagEditor()
                    return null
                }
                // Cancelling, confirming and dismissing all end in closeTagEditor, so every way
                // out of the picker returns to the good form.
                GoodFormDialog(
                    formVisible,
                    ModalButtonGroup(
                        onLeftClick = ::closeTagEditor,
                        onRightClick = ::addSelectedTags
                    ),
                    ::closeTagEditor
                ) {
                    Text("创建标签")
                    HorizontalDivider()
                    OutlinedTextField(
                        value = tagName.value,
                        onValueChange = { tagName.value = it },
                        label = { Text("标签名称") },
                        singleLine = true,
                        trailingIcon = {
                            Icon(
                                Icons.AutoMirrored.Filled.Send,
                                contentDescription = null,
                                modifier = Modifier.clickable(onClick = {
                                    onSend()
                                })
                            )
                        }
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Bottom
                    ) {
                        Text("选择要添加的标签", modifier = Modifier.padding(top = 12.dp))
                        Row(verticalAlignment = Alignment.Bottom) {
                            Text(
                                "删除模式",
                                modifier = Modifier.padding(end = 4.dp),
                                fontSize = 3.em
                            )
                            // The handler ignores the Boolean it is given and just toggles tagMode
                            // between Normal and Delete, so checked always follows tagMode.
                            Switch(
                                checked = tagMode.value == TagMode.Delete.value,
                                onCheckedChange = {
                                    if (tagMode.value == TagMode.Delete.value) {
                                        tagMode.value = TagMode.Normal.value
                                    } else {
                                        tagMode.value = TagMode.Delete.value
                                    }
                                },
                                modifier = Modifier
                                    .scale(0.5f)
                                    .height(20.dp)
                                    .width(30.dp)
                            )
                        }
                    }
                    HorizontalDivider()

                    FlowRow {
                        // Tags whose names are already on the form are hidden. For example, with
                        // A, B and C in the full list and B on the form, only A and C are shown.
                        fullTags.value.filter { tag -> form.tags.none { it.name == tag.name } }
                            .forEach { tag ->
                            val selected = selectedTags.contains(tag)
                            InputChip(
                                selected = selected,
                                onClick = {
                                    if (tagMode.value == TagMode.Normal.value) {
                                        // In Normal mode a click toggles the tag in the selection.
                                        // In Delete mode clicking the chip body does nothing, and
                                        // only the close icon acts.
                                        if (selectedTags.contains(tag)) selectedTags.remove(tag)
                                        else selectedTags.add(tag)
                                    }
                                },
                                label = { Text(tag.name) },
                                modifier = Modifier.padding(end = 6.dp),
                                trailingIcon = {
                                    if (tag.goods.isEmpty() && tagMode.value == TagMode.Delete.value) Icon(
                                        Icons.Filled.Close,
                                        contentDescription = null,
                                        modifier = Modifier
                                            .clickable {
                                                // While isRunning is true, further delete clicks are
                                                // ignored, so a second deletion cannot start before
                                                // the first finishes.
                                                if (isRunning.value) return@clickable
                                                // tagToDelete is read inside the scope block, so it
                                                // must be assigned before runTagDelete starts it.
                                                tagToDelete.value = tag
                                                runTagDelete()
                                            }
                                            .padding(0.dp)
                                            .size(15.dp)
                                    )
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}
