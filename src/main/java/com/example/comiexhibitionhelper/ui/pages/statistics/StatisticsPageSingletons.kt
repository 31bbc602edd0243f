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

    @Suppress("ObjectPropertyName", "NonAsciiCharacters", "ObjectPropertyNaming",
        "FunctionName")
    /**
     * It takes RowScope as its receiver so it can be passed straight into a row-content slot. The
     * cancel lambda below has the same shape.
     */
    internal val `lambda$1642391943`: @Composable RowScope.() -> Unit = { ->
        IconButtonContent("确认", Icons.Filled.Check)
    }

    @Suppress("ObjectPropertyName", "NonAsciiCharacters", "ObjectPropertyNaming",
        "FunctionName")
    internal val `lambda$294258373`: @Composable RowScope.() -> Unit = { ->
        IconButtonContent("取消", Icons.Filled.Close)
    }

    @Suppress("ObjectPropertyName", "NonAsciiCharacters", "ObjectPropertyNaming",
        "FunctionName")
    internal val `lambda$_2102240781`: @Composable () -> Unit = { ->
        Text("删除单据")
    }

    @Suppress("ObjectPropertyName", "NonAsciiCharacters", "ObjectPropertyNaming",
        "FunctionName")
    internal val `lambda$1518659730`: @Composable () -> Unit = { ->
        Text("单据内商品记录会一同被删除")
    }

    @Suppress("ObjectPropertyName", "NonAsciiCharacters", "ObjectPropertyNaming",
        "FunctionName")
    /**
     * Padding comes first, so the 0.7 fraction applies to the width left after it. A 400dp slot
     * leaves 376dp, and the column gets about 263dp.
     */
    internal val `lambda$_2055057652`: @Composable ColumnScope.() -> Unit = { ->
        Column(modifier = Modifier.padding(12.dp).fillMaxWidth(0.7f), content = {
          StatisticsFilterCms()
        })
    }

    @Suppress("ObjectPropertyName", "NonAsciiCharacters", "ObjectPropertyNaming",
        "FunctionName")
    /**
     * This reads the drawer content property declared above it. Object properties initialise in
     * declaration order, so moving this one above its referent would capture null.
     */
    internal val `lambda$_999565208`: @Composable () -> Unit = { ->
        ModalDrawerSheet(content = `lambda$_2055057652`)
    }

    @Suppress("ObjectPropertyName", "NonAsciiCharacters", "ObjectPropertyNaming",
        "FunctionName")
    internal val `lambda$1558495469`: @Composable () -> Unit = { ->
        Text("对账")
    }

    @Suppress("ObjectPropertyName", "NonAsciiCharacters", "ObjectPropertyNaming",
        "FunctionName")
    internal val `lambda$1415487357`: @Composable () -> Unit = { ->
        Text("导出为csv文件")
    }

    @Suppress("ObjectPropertyName", "NonAsciiCharacters", "ObjectPropertyNaming",
        "FunctionName")
    /**
     * This depends on the tooltip text property declared just above it. It has the same ordering
     * rule as the drawer sheet: keep the referent earlier in the object.
     */
    internal val `lambda$_589504054`: @Composable TooltipScope.() -> Unit = { ->
        PlainTooltip(content = `lambda$1415487357`)
    }

    @Suppress("ObjectPropertyName", "NonAsciiCharacters", "ObjectPropertyNaming",
        "FunctionName")
    /**
     * The icon has no content description of its own, so it carries no accessibility label.
     */
    internal val `lambda$_369504115`: @Composable () -> Unit = { ->
        Icon(imageVector = Icons.Filled.Outbox, contentDescription = null)
    }

    @Suppress("ObjectPropertyName", "NonAsciiCharacters", "ObjectPropertyNaming",
        "FunctionName")
    internal val `lambda$_1260934006`: @Composable () -> Unit = { ->
        Text("筛选")
    }

    @Suppress("ObjectPropertyName", "NonAsciiCharacters", "ObjectPropertyNaming",
        "FunctionName")
    /**
     * This relies on the filter tooltip text declared before it, so the two must keep this order.
     */
    internal val `lambda$971755607`: @Composable TooltipScope.() -> Unit = { ->
        PlainTooltip(content = `lambda$_1260934006`)
    }

    @Suppress("ObjectPropertyName", "NonAsciiCharacters", "ObjectPropertyNaming",
        "FunctionName")
    /**
     * This icon has no content description either, so it carries no accessibility label.
     */
    internal val `lambda$_1208691302`: @Composable () -> Unit = { ->
        Icon(imageVector = Icons.Filled.Search, contentDescription = null)
    }

    @Suppress("ObjectPropertyName", "NonAsciiCharacters", "ObjectPropertyNaming",
        "FunctionName")
    /**
     * It takes ColumnScope as its receiver so it fits a column-content slot directly. The
     * statistics title below has the same shape.
     */
    internal val `lambda$_280443517`: @Composable ColumnScope.() -> Unit = { ->
        Text("单据列表")
    }

    @Suppress("ObjectPropertyName", "NonAsciiCharacters", "ObjectPropertyNaming",
        "FunctionName")
    internal val `lambda$45803258`: @Composable ColumnScope.() -> Unit = { ->
        Text("统计数据")
    }

    // Page 0 shows the ticket list, any other page the statistics.
    @Suppress("ObjectPropertyName", "NonAsciiCharacters", "ObjectPropertyNaming",
        "FunctionName")
    /**
     * Only index 0 selects the ticket list. Every other value, including a negative or
     * out-of-range index, falls through to the statistics content.
     */
    internal val `lambda$_196905979`: @Composable (Int) -> Unit = { page ->
        if (page == 0) {
            TicketList()
        } else {
            StatisticContent()
        }
    }
}
