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
// Renamed from the Compose compiler's holder name, which the compiler makes for SnapshotPage.kt itself.
internal object SnapshotPageSingletons {

	/**
	 * Drawer body is capped at 70% of the available width and padded 12dp, with the filter
	 * controls stacked from the top-left.
	 */
	internal val `lambda$-482326229`: @Composable ColumnScope.() -> Unit = {
		Column(
			modifier = Modifier.padding(12.dp).fillMaxWidth(0.7f),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start
		) {
			// Renders the filter controls inside the drawer column.
			SnapshotFilter()
		}
	}

	/**
	 * Wraps the filter column in a modal drawer sheet, so the drawer opens to the filter.
	 */
	internal val `lambda$-856488057`: @Composable () -> Unit = {
		ModalDrawerSheet(content = `lambda$-482326229`)
	}

	internal val `lambda$1246885836`: @Composable () -> Unit = {
		Text("快照列表")
	}

	internal val `lambda$525409577`: @Composable () -> Unit = {
		Text("筛选")
	}

	/**
	 * Tooltip shown for the filter action, reusing the shared "筛选" text.
	 */
	internal val `lambda$745142`: @Composable TooltipScope.() -> Unit = {
		PlainTooltip(content = `lambda$525409577`)
	}

	/**
	 * Icons here carry a null contentDescription, so any accessible label must come from
	 * surrounding text or tooltips.
	 */
	internal val `lambda$1703301689`: @Composable () -> Unit = {
		Icon(Icons.Filled.Search, contentDescription = null)
	}

	internal val `lambda$344420128`: @Composable () -> Unit = {
		Text("导入快照(扫码)")
	}

	/**
	 * Tooltip for the scan-import action, reusing the "导入快照(扫码)" text.
	 */
	internal val `lambda$-1346928275`: @Composable TooltipScope.() -> Unit = {
		PlainTooltip(content = `lambda$344420128`)
	}

	internal val `lambda$-1572626384`: @Composable () -> Unit = {
		Icon(TablerIcons.Scan, contentDescription = null)
	}

	/**
	 * Menu entries for the two import paths pair a label with an icon: camera scan here, album
	 * pick below.
	 */
	internal val `lambda$-1489796204`: @Composable () -> Unit = {
		Text("扫描二维码")
	}

	internal val `lambda$-921825128`: @Composable () -> Unit = {
		Icon(Icons.Filled.PhotoCamera, contentDescription = null)
	}

	internal val `lambda$1700455051`: @Composable () -> Unit = {
		Text("从相册中选择二维码")
	}

	internal val `lambda$2059812495`: @Composable () -> Unit = {
		Icon(Icons.Filled.PhotoLibrary, contentDescription = null)
	}

	internal val `lambda$509189588`: @Composable RowScope.() -> Unit = {
		Text("确定")
	}

	/**
	 * Cancel label used beside the "确定" confirm label in the same dialog row.
	 */
	internal val `lambda$353209046`: @Composable RowScope.() -> Unit = {
		Text("取消")
	}
}
