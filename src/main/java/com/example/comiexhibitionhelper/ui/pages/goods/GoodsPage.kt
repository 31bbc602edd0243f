package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.ModalCard
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import com.example.comiexhibitionhelper.ui.components.UserMessageWarning
import kotlinx.coroutines.Job

/**
 * Shared by every item in this file. While it is null, the warning calls below are skipped without
 * any message.
 */
private var messager: ((UseMessageParams) -> Job)? = null

@Composable
fun GoodManageListItem(
    good: Good,
) {
    // viewModel() resolves against the nearest ViewModelStoreOwner, so all list items share these
    // instances with the page. Long-pressing one item therefore flips checkbox mode for the whole
    // list.
    val goodsModel: GoodsModel = viewModel()
    val ticketsModel: TicketsModel = viewModel()
    val statisticsModel: Statistics = viewModel()

    // Edit modal visibility is kept per item. remember keeps it across recompositions but not
    // across configuration changes.
    val showEditModal = remember { mutableStateOf(false) }
    // Destructured by position, so the order of the component functions returned by goodFormModal
    // must stay state, setter, validator, submitter.
    val (
        goodFormState,
        setGoodFormState,
        validateGoodForm,
        submitGoodForm
    ) = goodFormModal()

    // Collecting as state recomposes every item whenever multi-select mode toggles.
    val showCheckboxes by goodsModel.showCheckboxes.collectAsState()

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = LocalIndication.current,
                // 长按切换多选模式
                onLongClick = {
                    goodsModel.triggerCheckboxes()
                },
                onClick = {},
            ),
        shape = RoundedCornerShape(4.dp),
        color = smartTheme(
            MaterialTheme.colorScheme.surface,
            Color.White
        ),
        shadowElevation = 3.dp,

        ) {
        // The right padding is zero because the icon buttons carry their own touch padding.
        Row(
            modifier = Modifier
                .padding(15.dp, 10.dp, 0.dp, 10.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,

            ) {
            // 左侧
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,


                ) {
                // Checkboxes appear only in multi-select mode, entered by long-pressing any item.
                if (showCheckboxes) {
                    Checkbox(
                        checked =  true,
                        onCheckedChange = {},
                    )
                }

                Column() {
                    // Name width is capped at 150dp so the edit and delete buttons on the right
                    // keep their space.
                    Row(
                        modifier = Modifier
                            .padding(0.dp, 0.dp, 0.dp, 5.dp)
                            .widthIn(max = 150.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "${good.name}",
                            style = TextStyle(
                                fontSize = 20.sp,
                                fontFamily = FontFamily.Default,
                                fontWeight = FontWeight.Bold,
                                color = smartTheme(MaterialTheme.colorScheme.onPrimary, Color.Black)
                            ),
                            textAlign = TextAlign.Left
                        )
                    }

                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,


                        ) {
                        Text(
                            text = good.priceText,
                            style = TextStyle(
                                fontSize = 16.sp,
                                fontFamily = FontFamily.Default,
                                color = smartTheme(MaterialTheme.colorScheme.onPrimaryContainer, Color.Black)
                            )
                        )
                        // The sold-count suffix appears only when purchaseCount is non-null.
                        good.purchaseCount?.let {
                            Text(
                                text = "（共卖出${it}件）",
                                modifier = Modifier.padding(5.dp, 0.dp, 0.dp, 0.dp),
                                style = TextStyle(
                                    fontSize = 14.sp,
                                    fontFamily = FontFamily.Default,
                                    color = smartTheme(MaterialTheme.colorScheme.onPrimaryContainer, Color.Black)
                                )
                            )
                        }
                    }

                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Long descriptions are cut to two lines with an ellipsis within 250dp,
                        // keeping item heights bounded.
                        Text(
                            text = good.describe,
                            modifier = Modifier
                                .padding(0.dp, 10.dp, 0.dp, 5.dp)
                                .widthIn(max = 250.dp),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = TextStyle(
                                fontSize = 12.sp,
                                fontFamily = FontFamily.Default,
                                color = smartTheme(MaterialTheme.colorScheme.secondary, Color.Black)
                            )
                        )
                    }

                }

            }


            // 右侧
            Box(
                modifier = Modifier
                    .wrapContentSize(Alignment.TopEnd)
                    .padding(0.dp)

            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Opening the modal only sets the flag. The modal itself is drawn in the Box
                    // further down.
                    IconButton(
                        onClick = { showEditModal.value = true }
                    ) {
                        Icon(
                            modifier = Modifier.padding(15.dp, 0.dp, 0.dp, 0.dp),
                            imageVector = Icons.Filled.Edit,
                            contentDescription = "Edit",
                            tint = smartTheme(MaterialTheme.colorScheme.onPrimary, Color.Black)
                        )
                    }

                    IconButton(
                        onClick = {
                            if (good.purchaseCount > 0) {
                                messager?.let { it(UserMessageWarning("该商品已售出无法删除")) }
                            }
                        },
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Delete,
                            contentDescription = "Delete",
                            tint = smartTheme(MaterialTheme.colorScheme.onError, Color.Red)
                        )
                    }
                }
            }


        }
        Box(
            modifier = Modifier
                .fillMaxWidth(),
        ) {
            // The modal is composed only while the flag is set, so its content is rebuilt each
            // time it opens.
            if (showEditModal.value) {
                ModalCard(
                    title = "编辑商品",
                    onConfirm = {
                        if (validateGoodForm()) {
                            // "EDIT" selects the edit path of the form submitter. Submitting
                            // happens before the modal is hidden so the form state is still in
                            // place.
                            submitGoodForm("EDIT")
                            showEditModal.value = false
                        } else {
                            messager?.let { it(UserMessageWarning("表单存在错误，请检查")) }
                        }
                    },
                    onCancel = {
                        showEditModal.value = false
                    },
                    confirmButtonText = "编辑",
                    content = getTicketModalContent(message = "", submitType = "EDIT")
                )
            }
        }
    }
}
