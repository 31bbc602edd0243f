package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.comiexhibitionhelper.data.model.Tag

// 标签编辑表单状态
data class TagEditFormReturn(
    val name: SnapshotStateList<String>,
    val nameInputVal: MutableState<String>, // 输入框值
    val selectedTags: SnapshotStateList<Tag>, // 选中的标签
    val resetTagForm: () -> Unit =  {
        name.clear()
        nameInputVal.value = ""
        selectedTags.clear()
    }
)
