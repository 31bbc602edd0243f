/*
 * Holds fixed composable lambdas for the snapshot list page: the filter drawer, the title, tooltip
 * and icon contents for the filter and scan-import actions, entries for scanning or picking a QR
 * code, and confirm and cancel labels. The drawer and tooltip wrappers read their inner values
 * only when they are invoked, after the object has finished initializing, so their order of
 * declaration does not matter.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import compose.icons.TablerIcons
import compose.icons.tablericons.Scan

// Shared drawer, tooltip, icon and button contents used by SnapshotPage.
// Named apart from the ComposableSingletons$SnapshotPageKt class that the Compose compiler makes for SnapshotPage.kt.
internal object SnapshotPageSingletons {

	/**
	 * Padding comes before fillMaxWidth, so the 70% applies to the width left after 24dp of
	 * horizontal padding; with a 360dp sheet the column is 0.7 × 336 = 235.2dp wide, or 259.2dp
	 * with the padding.
	 */
	internal val filterDrawerSheetContent: @Composable ColumnScope.() -> Unit = {
		Column(
			modifier = Modifier.padding(12.dp).fillMaxWidth(0.7f),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start
		) {
			SnapshotFilter()
		}
	}

	internal val filterDrawerContent: @Composable () -> Unit = {
		ModalDrawerSheet(content = filterDrawerSheetContent)
	}

	internal val topBarTitle: @Composable () -> Unit = {
		Text("快照列表")
	}

	internal val filterTooltipText: @Composable () -> Unit = {
		Text("筛选")
	}

	internal val filterTooltip: @Composable TooltipScope.() -> Unit = {
		PlainTooltip(content = filterTooltipText)
	}

	/**
	 * Icons here pass a null content description, so they are decorative, and any spoken label
	 * must come from nearby text or a tooltip.
	 */
	internal val filterIcon: @Composable () -> Unit = {
		Icon(Icons.Filled.Search, contentDescription = null)
	}

	internal val scanImportTooltipText: @Composable () -> Unit = {
		Text("导入快照(扫码)")
	}

	internal val scanImportTooltip: @Composable TooltipScope.() -> Unit = {
		PlainTooltip(content = scanImportTooltipText)
	}

	internal val scanIcon: @Composable () -> Unit = {
		Icon(TablerIcons.Scan, contentDescription = null)
	}

	internal val scanQrCodeText: @Composable () -> Unit = {
		Text("扫描二维码")
	}

	internal val cameraIcon: @Composable () -> Unit = {
		Icon(Icons.Filled.PhotoCamera, contentDescription = null)
	}

	internal val pickFromAlbumText: @Composable () -> Unit = {
		Text("从相册中选择二维码")
	}

	internal val photoLibraryIcon: @Composable () -> Unit = {
		Icon(Icons.Filled.PhotoLibrary, contentDescription = null)
	}

	/**
	 * RowScope receivers match the content slot of Material 3 buttons, which lay their content out
	 * in a row.
	 */
	internal val confirmButtonContent: @Composable RowScope.() -> Unit = {
		Text("确定")
	}

	internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
		Text("取消")
	}
}
