package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drake.net.scope.AndroidScope
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodDto
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshBox
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import kotlinx.coroutines.Job

/**
 * While null, the success messages after an update or delete are skipped.
 */
private var messager: ((params: UseMessageParams) -> Job)? = null

// Saves the edited form to the good, then refreshes tags, tickets and statistics
private fun updateGoodScope(
    model: GoodsModel,
    good: Good,
    form: GoodForm,
    onUpdated: () -> Unit,
    visible: MutableState<Boolean>,
    ticketsModel: TicketsModel,
    statistics: Statistics,
): AndroidScope = model.updateGood(
    good.id,
    GoodDto(
        name = form.name.value,
        price = form.price.value.text.toDoubleOrNull() ?: 0.0,
        remark = form.remark.value,
        tags = form.tags.map { it.name },
        stock = form.stock.value.text.toIntOrNull() ?: 0,
        uuid = form.uuid.value,
        img = form.img.value,
    )
) {
    // These steps run only in the success callback, so a failed save leaves the dialog open.
    onUpdated()
    visible.value = false
    ticketsModel.getTagList()
    ticketsModel.reset()
    statistics.getTicketList()
    messager?.invoke(UseMessageParams("\u5546\u54c1\u5df2\u66f4\u65b0", 180.dp))
}

// Deletes the good, then refreshes tags and tickets
private fun deleteGoodScope(
    model: GoodsModel,
    good: Good,
    visible: MutableState<Boolean>,
    ticketsModel: TicketsModel,
): AndroidScope = model.deleteGood(good.id) {
    visible.value = false
    ticketsModel.getTagList()
    ticketsModel.reset()
    messager?.invoke(UseMessageParams("\u5546\u54c1\u5df2\u5220\u9664", 180.dp))
}

@Composable
fun GoodManageList() {
    val model = viewModel<GoodsModel>()
    val goodListState = model.goodListState
    val goodList = model.goodList.collectAsState()

    // Keyed on model so the same load lambda survives recomposition. Unload runs from the success
    // callback and again in finally, so it also runs on failure and must tolerate a second call.
    val loadGoodList = remember<(unload: () -> Unit) -> Unit>(model) {
        { unload ->
            model.getGoodList { unload() }.finally { unload() }
        }
    }
    SwipeRefreshBox(
        onRefresh = loadGoodList,
        type = SwipeRefreshType.Rolling,
    ) {
        // Keyed on the State holder, not its value. The list is read inside the lambda, so changes
        // still reach the LazyColumn.
        val items = remember(goodList) {
            fun LazyListScope.() {
                // Good ids must be unique, because LazyColumn rejects duplicate keys.
                goodList.value.let { list ->
                    itemsIndexed(
                        list,
                        key = { _, good -> good.id },
                    ) { _, good ->
                        GoodManageListItem(good)
                    }
                }
            }
        }
        // The scroll state comes from the ViewModel, so the position outlives this composable.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(),
            state = goodListState,
            content = items,
        )
    }
}
