/*
 * Holds fixed composable lambdas for button contents: a refresh icon followed by a label, and two
 * text-only confirm labels. Each is built once, on first access to the object, so every
 * recomposition gets the same lambda instance.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared button contents used by SnapshotFilter.
// Named apart from the ComposableSingletons$SnapshotFilterKt class that the Compose compiler makes for SnapshotFilter.kt.
internal object SnapshotFilterSingletons {

	/**
	 * Padding is applied after size, so it sits inside the 26dp box: the icon is drawn in a
	 * 20dp-wide area, and the last 6dp become the gap before the label.
	 */
	internal val resetAllButtonContent: @Composable RowScope.() -> Unit = {
		Icon(
			Icons.Filled.Refresh,
			contentDescription = null,
			modifier = Modifier
				.size(26.dp)
				.padding(start = 0.dp, top = 0.dp, end = 6.dp, bottom = 0.dp)
		)
		Text("重置所有")
	}

	internal val dateConfirmButtonContent: @Composable RowScope.() -> Unit = {
		Text("确定")
	}

	internal val timeConfirmButtonContent: @Composable RowScope.() -> Unit = {
		Text("确定")
	}
}
