/*
 * Holds the fixed composable lambdas that the statistics page passes into Material 3 slots: dialog
 * button and text content, the filter drawer, the top bar title, tooltips and icons for the export
 * and filter actions, tab labels and the per-page tab content. Each lambda is created once as a
 * property of a singleton object, so every caller and every recomposition receives the same
 * instance. Several lambdas wrap others declared here, so the drawer wraps the sheet content and
 * each tooltip wraps its text lambda.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Outbox
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.comiexhibitionhelper.ui.components.IconButtonContent

// Shared composable lambdas used by the statistics page. Named apart from the
// ComposableSingletons$StatisticsPageKt class that the Compose compiler makes for StatisticsPage.kt.
@OptIn(ExperimentalMaterial3Api::class)
object StatisticsPageSingletons {

    /**
     * The RowScope receiver fits a button content slot, and the Check icon is paired with the
     * label text.
     */
    internal val confirmButtonContent: @Composable RowScope.() -> Unit = {
        IconButtonContent("确认", Icons.Filled.Check)
    }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        IconButtonContent("取消", Icons.Filled.Close)
    }

    internal val deleteDialogTitle: @Composable () -> Unit = {
        Text("删除单据")
    }

    internal val deleteDialogText: @Composable () -> Unit = {
        Text("单据内商品记录会一同被删除")
    }

    /**
     * Padding of 12dp plus a 0.7 width fraction keeps the filter panel narrower than the drawer
     * area instead of filling it.
     */
    internal val filterDrawerSheetContent: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(12.dp).fillMaxWidth(0.7f), content = {
          StatisticsFilterPanel()
        })
    }

    internal val filterDrawerContent: @Composable () -> Unit = {
        ModalDrawerSheet(content = filterDrawerSheetContent)
    }

    internal val topBarTitle: @Composable () -> Unit = {
        Text("对账")
    }

    internal val exportCsvTooltipText: @Composable () -> Unit = {
        Text("导出为csv文件")
    }

    internal val exportCsvTooltip: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = exportCsvTooltipText)
    }

    /**
     * A null contentDescription gives the icon no accessibility label of its own.
     */
    internal val exportCsvIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Outbox, contentDescription = null)
    }

    internal val filterTooltipText: @Composable () -> Unit = {
        Text("筛选")
    }

    internal val filterTooltip: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = filterTooltipText)
    }

    internal val filterIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Search, contentDescription = null)
    }

    internal val ticketListTabLabel: @Composable ColumnScope.() -> Unit = {
        Text("单据列表")
    }

    internal val statisticsTabLabel: @Composable ColumnScope.() -> Unit = {
        Text("统计数据")
    }

    /**
     * Only page 0 shows the ticket list; any other index, such as 1 or a negative number, falls
     * through to the statistics content.
     */
    internal val tabContent: @Composable (Int) -> Unit = { page ->
        if (page == 0) {
            TicketList()
        } else {
            StatisticContent()
        }
    }
}
