/*
 * Holds a good's editable fields as Compose state, so writing any field recomposes the composables
 * that read it.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue

import com.example.comiexhibitionhelper.data.model.Tag

/**
 * Price and stock hold TextFieldValue, which carries selection along with the text; the other text
 * fields hold plain strings.
 */
data class GoodForm (
    var name : MutableState<String>,
    var price : MutableState<TextFieldValue>,
    var stock : MutableState<TextFieldValue>,
    var remark : MutableState<String>,
    var uuid : MutableState<String>,
    var tags: SnapshotStateList<Tag>,
    var img: MutableState<String>
)
