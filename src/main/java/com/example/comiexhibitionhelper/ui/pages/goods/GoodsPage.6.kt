package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.example.comiexhibitionhelper.R
import com.example.comiexhibitionhelper.data.model.Good

// Bottom-sheet content builders: each list item runs its callback and hides the sheet.
@Composable
private fun ColumnScope.GoodsPageSheetOne(
    onCapturePicture: () -> Unit,
    onOpenCameraPicker: () -> Unit,
    showPreviewSheet: MutableState<Boolean>
) {
    HorizontalDivider()
    // The callback runs before showPreviewSheet is cleared, so the choice is handed off while the
    // sheet is still marked visible.
    ListItem(
        headlineContent = { Text("相机") },
        modifier = Modifier.clickable { onCapturePicture(); showPreviewSheet.value = false },
        leadingContent = { Icon(painterResource(R.drawable.ic_baseline_photo_camera_24), null) }
    )
    HorizontalDivider()
    ListItem(
        headlineContent = { Text("图库") },
        modifier = Modifier.clickable { onOpenCameraPicker(); showPreviewSheet.value = false },
        leadingContent = { Icon(painterResource(R.drawable.ic_round_photo_album_24), null) }
    )
    HorizontalDivider()
}

/**
 * Every entry in this sheet hides showEditOrderGoodsSheet after its action; only the picture entry
 * opens another sheet.
 */
@Composable
private fun ColumnScope.GoodsPageSheetTwo(
    onManageSet: () -> Unit,
    onManageLabel: () -> Unit,
    onExportToBrowse: () -> Unit,
    selectedOrderGoods: State<SnapshotStateList<Good>>,
    showSheet: MutableState<Boolean>,
    showEditOrderGoodsSheet: MutableState<Boolean>,
    onEditSet: (Int, List<Good>) -> Unit,
    onEditLabel: (Int, List<Good>, Boolean) -> Unit
) {

    // Editing entries appear only for a single selected good, or when exactly one selected good has set ids
    if (selectedOrderGoods.value.size == 1 || selectedOrderGoods.value.filter {
            // A null setIds counts the same as an empty one. With three goods selected and only
            // one having setIds [2], the editing entries still show; an empty selection hides
            // them.
            it.setIds?.isNotEmpty() ?: false
        }.size == 1) {
        HorizontalDivider()
        ListItem(
            headlineContent = { Text("编辑") },
            modifier = Modifier.clickable { onManageSet(); showEditOrderGoodsSheet.value = false },
            leadingContent = {
                Icon(
                    painterResource(R.drawable.ic_baseline_edit_24),
                    null
                )
            }
        )
        HorizontalDivider()
        ListItem(
            headlineContent = { Text("设置图块") },
            modifier = Modifier.clickable { onManageLabel(); showEditOrderGoodsSheet.value = false },
            leadingContent = {
                Icon(
                    painterResource(R.drawable.ic_baseline_slab_image_24),
                    null
                )
            }
        )
        HorizontalDivider()
        ListItem(
            headlineContent = { Text("编辑分组") },
            modifier = Modifier.clickable {
                // toList() passes a copy of the current selection, so later changes to the
                // snapshot list do not alter what the callback received.
                onEditSet(
                    1,
                    selectedOrderGoods.value.toList()
                )
                showEditOrderGoodsSheet.value = false
            },
            leadingContent = { Icon(painterResource(R.drawable.ic_baseline_slab_image_24), null) }
        )
        HorizontalDivider()
        ListItem(
            headlineContent = { Text("编辑标签") },
            modifier = Modifier.clickable {
                // The same leading 1 as onEditSet is passed here, plus a fixed true third
                // argument.
                onEditLabel(
                    1,
                    selectedOrderGoods.value.toList(),
                    true
                )
                showEditOrderGoodsSheet.value = false
            },
            leadingContent = { Icon(painterResource(R.drawable.ic_baseline_slab_image_24), null) }
        )
    }

    HorizontalDivider()
    ListItem(
        headlineContent = { Text("图片") },
        modifier = Modifier.clickable {
            // This entry switches sheets: it raises showSheet and lowers this sheet in one click,
            // with no other callback.
            showSheet.value = true; showEditOrderGoodsSheet.value = false
        },
        leadingContent = { Icon(painterResource(R.drawable.ic_round_photo_album_24), null) }
    )

    HorizontalDivider()

    ListItem(
        headlineContent = { Text("导出") },
        modifier = Modifier.clickable { onExportToBrowse(); showEditOrderGoodsSheet.value = false },
        leadingContent = {
            Icon(
                painterResource(R.drawable.ic_baseline_local_mall_24),
                null
            )
        }
    )

    HorizontalDivider()
}
