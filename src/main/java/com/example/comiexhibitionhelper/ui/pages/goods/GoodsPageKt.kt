package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.service.priceFormat
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.GoodImage
import com.example.comiexhibitionhelper.ui.components.RoundIcon
import com.example.comiexhibitionhelper.ui.components.RoundIconButton
import com.example.comiexhibitionhelper.ui.components.useAndroidScope
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Warehouse
import compose.icons.fontawesomeicons.solid.YenSign

// One item of the goods list: picture, name, price and stock, the check box
// or the edit and delete buttons, plus the form dialog and the delete dialog.
@Composable
private fun GoodManageListItem(
    good: Good,
    goodsModel: GoodsModel,
    confirmEdit: (Good) -> Unit,
    checkMode: State<Boolean> = remember { mutableStateOf(false) }
) {
    // The form starts from the good shown in this item.
    val form = rememberForm<GoodForm>() { good }
    val open = remember { mutableStateOf(false) }
    val openConfirm = remember { mutableStateOf(false) }
    val ticketsModel = rememberTicketsModel()
    val statistics = rememberStatistics()
    // Remembered on confirmEdit and good, so FormDialog gets the same lambda instance until one of
    // them changes.
    val onEdited: () -> Unit = remember(confirmEdit, good) {
        {
            confirmEdit(good)
        }
    }


    // Tapping the card does the same as the edit button.
    RootSurface(
        shape = CardDefaults.shape,
        onClick = {
            confirmEdit(good)
        }
    ) {

        Row(
            modifier = Modifier.fillMaxWidth(), //布局占满父组件
            verticalAlignment = Alignment.CenterVertically
        ) {

            // With no image, the text column starts at the card's edge.
            if (!good.img.isNullOrEmpty()) {
                GoodImage(
                    good.img,
                    size = 80.dp,
                    cornerRadius = 8.dp,
                    modifier = Modifier.padding(end = 12.dp)
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(start = 6.dp, top = 6.dp, bottom = 6.dp),
                horizontalAlignment = Alignment.Start
            ) {

                Text(
                    good.name,
                )
                Spacer(modifier = Modifier.height(6.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The price takes half the row width; the stock row fills the rest.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth(.5f)
                    ) {
                        RoundIcon(
                            icon = FontAwesomeIcons.Solid.YenSign,
                            colorBefore = Color(0xFFff8f79)
                        )
                        Text(
                            priceFormat(good.price),
                            modifier = Modifier.padding(start = 4.dp)
                        )
                    }
                    // Stock is shown only for goods with no setIds. The same condition is passed
                    // to FormDialog.
                    if (good.setIds.isNullOrEmpty()) {

                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth(1f)
                        ) {
                            RoundIcon(
                                icon = FontAwesomeIcons.Solid.Warehouse,
                                colorBefore = Color(0xFFff8f79)
                            )
                            Text(
                                good.stock.toString(),
                                modifier = Modifier.padding(start = 4.dp)
                            )

                        }
                    }

                }
            }
            // The fixed 85 dp width keeps the text column the same size whether the check box or
            // the two buttons are showing, so switching modes does not reflow the name and price.
            Row(
                Modifier
                    .padding(end = 6.dp)
                    .requiredWidth(85.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Exactly one of the check box and the button row is visible at a time. When the
                // caller passes no checkMode, the default is a remembered state that stays false,
                // so only the buttons ever show.
                AnimatedVisibility(
                    visible = checkMode.value
                ) {
                    // The checked value is read from goodsModel on every composition rather than
                    // kept locally, so selection survives recomposition and reflects changes made
                    // elsewhere in the model.
                    Checkbox(
                        checked = goodsModel.ifChecked(good),
                        onCheckedChange = remember(goodsModel, good) {
                            { checked: Boolean ->
                                goodsModel.check(checked, good)
                            }
                        },
                        modifier = Modifier
                            .padding(start = 30.dp)
                    )
                }
                AnimatedVisibility(
                    visible = !checkMode.value
                ) {
                    Row(
                        Modifier,
                        verticalAlignment = Alignment.Top
                    ) {
                        RoundIconButton(Icons.Default.Edit, onClick = remember(confirmEdit, good) {
                            {
                                confirmEdit(good)
                            }
                        }
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        // Delete only opens the confirmation; nothing is removed until it is
                        // confirmed.
                        RoundIconButton(
                            Icons.Default.Delete,
                            color = Color.LightGray.smartTheme(Color.Gray), onClick = remember {
                                {
                                    openConfirm.value = true
                                }
                            }
                        )
                    }
                }
            }


        }
        FormDialog(
            GoodFormModalReturn(form, open, onEdited, confirmEdit),
            ticketsModel,
            good.setIds.isNullOrEmpty(),
            remember(goodsModel, good, form, onEdited, open, ticketsModel, statistics) {
                {
                    submitGood(good, form, onEdited, open, goodsModel, ticketsModel, statistics)
                }
            }
        )

        // The delete dialog and its scope exist only while openConfirm is true, so useAndroidScope
        // is created fresh each time the dialog opens.
        if (openConfirm.value) {
            // The confirm button is enabled only when the good has no ticketGoods and state.value
            // is false.
            val (state, run) = useAndroidScope(remember(goodsModel, good, ticketsModel) {
                {
                    deleteGood(
                        good = good,
                        goodsModel = goodsModel,
                        ticketsModel = ticketsModel,
                        openConfirm = openConfirm
                    )
                }
            })
            AlertDialog(
                containerColor = MaterialTheme.colorScheme.surface.smartTheme(Color.White),
                onDismissRequest = remember {
                    {
                        openConfirm.value = false
                    }
                },
                confirmButton = {
                    androidx.compose.material3.Button(
                        onClick = remember(run) { { run() } },
                        shape = RoundedCornerShape(4.dp),
                        enabled = good.ticketGoods.isNullOrEmpty() && !state.value
                    ) { Text(text = "确定") }
                },
                dismissButton = {
                    androidx.compose.material3.Button(
                        onClick = remember { {
                            openConfirm.value = false
                        } },
                        shape = RoundedCornerShape(4.dp)
                    ) { Text(text = "取消") }
                },
                title = {
                    Text(text = "提示")
                },
                text = {
                    Text(
                        text = "是否删除",
                    )
                },
                shape = RoundedCornerShape(6.dp)
            )
        }

    }
}

@Composable
fun GoodManageList(
    goodsModel: GoodsModel,
    confirmEdit: (Good) -> Unit,
    goodsRequest: MutableState<Boolean>
) {


    // Both lists share useGoodsList, which gives the loading flag and the reload used by
    // pull-to-refresh.
    val (loading, getGoodsList) = useGoodsList(goodsModel, goodsRequest)
    val scrollState = rememberLazyListState();
    SwipeRefresh(
        loading = loading,
        load = getGoodsList,
        scrollState = scrollState,
        modifier = Modifier.padding(all = 15.dp)
    ) {
        // Keying by id keeps each item's remembered form and dialog flags with its good when the
        // list is refreshed or reordered. Compose throws on duplicate keys, so ids must be unique
        // within the list.
        items(goodsModel.getGoodsList().size, key = {
            goodsModel.getGoodsList()[it].id
        }) {
            GoodManageListItem(goodsModel.getGoodsList()[it], goodsModel, confirmEdit)
        }
    }


}

@Composable
fun GoodManageListWithCheck(
    goodsModel: GoodsModel,
    confirmEdit: (Good) -> Unit,
    checkMode: State<Boolean>,
    goodsRequest: MutableState<Boolean>
) {

    val (loading, getGoodsList) = useGoodsList(goodsModel, goodsRequest)

    val scrollState = rememberLazyListState();
    SwipeRefresh(
        loading = loading,
        load = getGoodsList,
        scrollState = scrollState,
        modifier = Modifier.padding(all = 15.dp)
    ) {
        // No key is given here, so remembered item state follows the list position, not the good.
        items(goodsModel.getGoodsList().size) {
            GoodManageListItemWithCheck(
                goodsModel.getGoodsList()[it],
                goodsModel,
                confirmEdit,
                checkMode
            )
        }
    }


}
