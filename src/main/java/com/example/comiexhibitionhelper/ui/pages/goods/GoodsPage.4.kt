package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipState
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.R
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.service.DatabaseType
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import kotlinx.coroutines.Job

/**
 * Every message call goes through a safe call, so messages are dropped while this is null.
 */
private var messager: ((UseMessageParams) -> Job)? = null

private fun syncGoodsFromQr(
    goodsModel: GoodsModel,
    ticketsModel: TicketsModel,
    scanned: String?,
) {
    // On success the goods and tag lists are reloaded before the ticket model is reset, so the
    // synced data is visible straight away.
    goodsModel.syncGoodsViaQr(
        value = scanned,
        tagList = ticketsModel.fullTagList.value.map { it.name },
        showError = {
            messager?.invoke(
                UseMessageParams(
                    "解析失败，数据格式不正确或内容过密",
                )
            )
        },
        onSuccess = {
            messager?.invoke(
                UseMessageParams(
                    "同步商品成功",
                )
            )

            goodsModel.getGoodList()
            ticketsModel.getTagList_2()
            ticketsModel.reset()
        },
    )
}

/**
 * Opens the staff sheet only when no selected good belongs to a set; with an empty selection it
 * opens at once.
 */
private fun confirmSelectionWithoutSets(
    showSelector: MutableState<Boolean>,
    showStaffSheet: MutableState<Boolean>,
    selectedGoods: State<SnapshotStateList<Good>>,
) {
    val validationError = "选择的商品中含有套装"
    val selectedItems = selectedGoods.value.asSequence()

    // Abort with a warning as soon as any selected good belongs to a set
    selectedItems.forEach { good ->
        val setIds = good.setIds
        // A null or empty setIds means the good is not part of a set; return@forEach only skips to
        // the next good.
        if (setIds.isNullOrEmpty()) {
            return@forEach
        }

        messager?.invoke(
            UseMessageParams(
                text = validationError,
                type = SnackbarType.Warning,
            )
        )
        // This non-local return leaves the whole function, so a single warning is shown and
        // neither sheet flag changes.
        return
    }

    // The selector is hidden before the staff sheet is shown, so the two never appear together.
    showSelector.value = false
    showStaffSheet.value = true
}

@Composable
private fun AnimatedVisibilityScope.tooltipRowContent(
    sheetState: TooltipState,
    databaseDialog: MutableState<Boolean>,
    currentMultCheckState: MutableState<Boolean>,
    showSelector: MutableState<Boolean>,
) {
    Row(
        Modifier,
        Arrangement.Start,
        Alignment.Top,
    ) {
        // The database button appears only when the global database type equals the local one.
        if (GlobalStore.databaseType.value == DatabaseType.Local.value) {
            TooltipBox(
                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(
                    spacingBetweenTooltipAndAnchor = (-70).dp,
                ),
                state = sheetState,

                tooltip = {
                    Surface(
                        shadowElevation = 12.dp,
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Box(
                            modifier = Modifier.padding(12.dp),
                        ) {
                            Text(
                                text = "数据库",
                            )
                        }
                    }
                },
                content = {
                    IconButton(
                        {
                            databaseDialog.value = true
                        },
                        content = {
                            Icon(
                                painter = painterResource(R.drawable.add),
                                "数据库",
                            )
                        }
                    )
                },
            )
        }

        TooltipBox(
            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(
                spacingBetweenTooltipAndAnchor = (-70).dp,
            ),
            state = rememberTooltipState(),

            tooltip = {
                Surface(
                    shadowElevation = 12.dp,
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Box(
                        modifier = Modifier.padding(12.dp),
                    ) {
                        Text(
                            text = "多选",
                        )
                    }
                }
            },
            content = {
                IconButton(
                    {
                        // Opening the selector also turns on multi-check mode.
                        showSelector.value = true
                        currentMultCheckState.value = true
                    },
                    content = {
                        Icon(
                            painter = painterResource(R.drawable.baseline_person_add_alt_24),
                            "添加",
                        )
                    }
                )
            },
        )
    }
}

private fun ReadCheckedState(
    hasChecked: MutableState<Boolean>,
): Boolean {
    return hasChecked.value
}

private fun WriteCheckedState(
    hasChecked: MutableState<Boolean>,
    value: Boolean,
) {
    hasChecked.value = value
}

/**
 * The checked flag is cleared before every good is checked.
 */
private fun ClearCheckedAndCheckAll(
    goodsModel: GoodsModel,
    hasChecked: MutableState<Boolean>,
) {
    WriteCheckedState(hasChecked, false)
    goodsModel.checkAll()
}

/**
 * The checked flag is cleared before the checkboxes are toggled.
 */
private fun ClearCheckedAndTrigger(
    goodsModel: GoodsModel,
    hasChecked: MutableState<Boolean>,
) {
    WriteCheckedState(hasChecked, false)
    goodsModel.triggerCheckboxes()
}
