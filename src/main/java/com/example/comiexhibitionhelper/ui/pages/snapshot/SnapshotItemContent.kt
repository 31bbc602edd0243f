/*
 * Renders one row of a lazy snapshot list. The index picks the snapshot, the row is wrapped in
 * LazyColumnSpacers, and SnapshotListItem gets a callback that opens the detail route.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.example.comiexhibitionhelper.data.model.TicketSnapshot
import com.example.comiexhibitionhelper.data.static_.Routes
import com.example.comiexhibitionhelper.ui.components.LazyColumnSpacers

/** 快照列表项：点击后跳转到快照详情页。 */
internal class SnapshotItemContent(
    private val items: List<TicketSnapshot>,
    private val navController: NavHostController
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val snapshot = items[index]
        LazyColumnSpacers(index = index) {
            SnapshotListItem(
                snapshot = snapshot,
                nav = {
                    navController.navigate(
                        route = Routes.SnapshotDetail.value,
                        builder = SnapshotDetailNavOptions
                    )
                }
            )
        }
    }
}
