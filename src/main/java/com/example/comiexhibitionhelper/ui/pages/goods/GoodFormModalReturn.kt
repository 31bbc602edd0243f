/*
 * Bundles the state of a good's edit form with a visibility flag for its dialog and callbacks to
 * reset the form and start editing a Good.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue

import com.example.comiexhibitionhelper.data.model.Good

/**
 * Default arguments are evaluated on each construction, so every default instance gets its own
 * empty state holders, a hidden dialog and callbacks that do nothing.
 */
data class GoodFormModalReturn(
    val form: GoodForm = GoodForm(
        mutableStateOf(""),
        mutableStateOf(TextFieldValue()),
        mutableStateOf(TextFieldValue()),
        mutableStateOf(""),
        mutableStateOf(""),
        mutableStateListOf(),
        mutableStateOf("")
    ),
    val dialogVisible: MutableState<Boolean> = mutableStateOf(false),
    val resetForm: () -> Unit = {},
    val onEdit: (Good) -> Unit = {}
)
