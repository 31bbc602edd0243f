/*
 * Shows a read-only detail dialog for one good, with its name, price, preset stock and remark
 * taken from the passed Good and its tags taken from the GoodsModel list. The caller owns the
 * visibility state, and by default dismissing only sets that state to false.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics.detail

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.InputChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.lifecycle.viewmodel.compose.viewModel

import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.Tag
import com.example.comiexhibitionhelper.ui.components.ActionModalDialog
import com.example.comiexhibitionhelper.ui.components.ModalButtonGroup

@Composable
fun StatisticsGoodDetail(good: Good, visible: MutableState<Boolean>, onDismiss: () -> Unit = { visible.value = false }) {
    val goodsModel: GoodsModel = viewModel()
    // collectAsState recomposes this dialog whenever goodList emits, so the tags follow the
    // model's latest list rather than the passed copy.
    val goodList by goodsModel.goodList.collectAsState()
    // Tags are taken from the current goods list entry with the same id, if any
    val tags = goodList.firstOrNull{ it.id == good.id }?.tags ?: listOf<Tag>()

    // The same onDismiss serves as the left button's action and the dialog's dismiss request, so
    // both close it the same way.
    ActionModalDialog(visible, 360.dp, ModalButtonGroup(onLeftClick = onDismiss), onDismiss, false){
        // The scroll state lets content taller than the 265 dp box, such as a long remark or many
        // tags, scroll inside it.
        Column(
            Modifier
                .fillMaxWidth()
                .size(265.dp)
                .verticalScroll(rememberScrollState())) {
            Text("品名: " + good.name, fontSize = 4.5.em, fontWeight = FontWeight.Bold)
            Spacer(Modifier.size(3.dp))
            Text("价格: " + good.price)
            Spacer(Modifier.size(3.dp))
            Text("预设库存: " + good.stock)
            Spacer(Modifier.size(3.dp))
            Text("备注: " + good.remark)
            Spacer(Modifier.size(3.dp))
            // The chips are never selected and their clicks do nothing, so they only display tag
            // names; with no matching entry the row is empty.
            FlowRow{ tags.map { tag ->
                InputChip(selected = false, onClick = {}, label = { Text(tag.name) }, modifier = Modifier.padding(end = 6.dp))
            } }
        }
    }
}
