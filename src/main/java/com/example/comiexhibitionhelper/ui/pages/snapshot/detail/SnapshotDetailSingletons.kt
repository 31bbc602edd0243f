/*
 * Holds fixed composable lambdas in an object so that each read returns the same instance instead
 * of building a new lambda wherever it is used. Text lambdas are wrapped by tooltip lambdas, and
 * the two menu items share a row layout of icon, spacer and text. Nothing is shared between the
 * lambdas, and they have no required call order.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot.detail

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Update
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.comiexhibitionhelper.ui.components.IconButtonContent

/**
 * Shared composable lambdas used by the snapshot detail screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal object SnapshotDetailSingletons {
    val qrTooltipText: @Composable () -> Unit = {
        Text("\u67e5\u770b\u4e8c\u7ef4\u7801")
    }

    /**
     * The TooltipScope receiver matches tooltip content slots and is the scope PlainTooltip is
     * called in. The text is passed as the stored qrTooltipText instance.
     */
    val qrTooltip: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = qrTooltipText)
    }

    /**
     * A null content description leaves this icon without its own accessibility label.
     */
    val qrIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.QrCode, null)
    }

    /**
     * The 20dp icon and the 8dp gap are vertically centred against the text in the row.
     */
    val syncDataMenuItemText: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.Sync,
                null,
                Modifier.size(20.dp),
            )
            Spacer(Modifier.width(8.dp))
            Text("\u540c\u6b65\u6570\u636e")
        }
    }

    /**
     * This uses the same layout and sizes as syncDataMenuItemText, so the two menu rows line up
     * only while these values match.
     */
    val updateStateMenuItemText: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.Update,
                null,
                Modifier.size(20.dp),
            )
            Spacer(Modifier.width(8.dp))
            Text("\u66f4\u65b0\u72b6\u6001")
        }
    }

    val topBarTitle: @Composable () -> Unit = {
        Text("\u5355\u636e\u5feb\u7167")
    }

    /**
     * This has the same string as deleteDialogTitle but is a separate lambda, so editing one does
     * not change the other.
     */
    val deleteTooltipText: @Composable () -> Unit = {
        Text("\u5220\u9664\u5feb\u7167")
    }

    /**
     * Same pattern as the other tooltip: it wraps the text lambda just above by reference.
     */
    val deleteTooltip: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = deleteTooltipText)
    }

    val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Delete, null)
    }

    /**
     * The RowScope receiver fits Row-based content slots such as the Material3 button content
     * parameter.
     */
    val confirmButtonContent: @Composable RowScope.() -> Unit = {
        IconButtonContent(
            "\u786e\u8ba4",
            Icons.Filled.Check,
        )
    }

    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        IconButtonContent(
            "\u53d6\u6d88",
            Icons.Filled.Close,
        )
    }

    val deleteDialogTitle: @Composable () -> Unit = {
        Text("\u5220\u9664\u5feb\u7167")
    }

    /**
     * This is shown as the body of the dialog titled by deleteDialogTitle.
     */
    val deleteDialogText: @Composable () -> Unit = {
        Text("\u786e\u8ba4\u5220\u9664\u5feb\u7167\u5417")
    }
}
