package com.example.comiexhibitionhelper.ui.pages.tickets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.material3.PlainTooltip
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.comiexhibitionhelper.data.static_.StaticColors
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.ActionIconButtonSmall
import com.example.comiexhibitionhelper.ui.components.ActionIconButtonSmallType
import com.example.comiexhibitionhelper.ui.components.IconButtonContent

import compose.icons.TablerIcons
import compose.icons.tablericons.Scan

/**
 * Holds the fixed composable lambdas of the tickets page as shared singletons, so each one is
 * built once and not on every recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal object `ComposableSingletons$TicketsPageKt` {
  
  // Label before the colon, highlighted value after it.
  internal val `lambda$182261190`: @Composable (SnackbarData) -> Unit =
    { data: SnackbarData ->
      val spl = data.visuals.message.split(":")
      Text(
        text = spl[0] + if (!data.visuals.message.contains(":")) "" else ":",
        style = TextStyle(
              color = smartTheme(Color.White, Color.White),
              fontSize = 20.sp
            ),
      )
      if (spl.size > 1) {
        // Only the first colon-separated part and the second are shown; anything after a second
        // colon is dropped. For "Total:12:30" the label is "Total:" and the value is " 12".
        Text(
          text = " " + spl[1],
          style = TextStyle(
                color = StaticColors.PriceHighlight.value,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
              ),
        )
      }
    }
  
  /**
   * Dismiss button for the snackbar. If no snackbar is showing, currentSnackbarData is null and
   * the click does nothing.
   */
  internal val `lambda$-514568861`: @Composable (SnackbarHostState) -> Unit =
    { snackbarHostState: SnackbarHostState ->
      ActionIconButtonSmall(
        modifier = Modifier.padding(bottom = 6.dp),
        icon = Icons.Filled.Close,
        type = ActionIconButtonSmallType.Warning,
        shape = RoundedCornerShape(4.dp),
        onClick = {
          snackbarHostState.currentSnackbarData?.dismiss()
        },
      )
    }
  
  internal val `lambda$-605910306`: @Composable () -> Unit =
    {
      Text(text = "切换布局")
    }
  
  /**
   * Tooltip for the layout switch button. It reuses the singleton label lambda instead of creating
   * a new one.
   */
  internal val `lambda$1997708587`: @Composable TooltipScope.() -> Unit =
    {
      PlainTooltip(content = `lambda$-605910306`)
    }
  
  internal val `lambda$1556888341`: @Composable () -> Unit =
    {
      Text(text = "扫码入单(摄像头)")
    }
  
  /**
   * Tooltip for the camera scan-to-order button, built the same way as the layout tooltip.
   */
  internal val `lambda$-331289054`: @Composable TooltipScope.() -> Unit =
    {
      PlainTooltip(content = `lambda$1556888341`)
    }
  
  /**
   * Icon for camera scanning. Its content description is there for accessibility services, because
   * the icon has no visible text.
   */
  internal val `lambda$1816160293`: @Composable () -> Unit =
    {
      Icon(
        imageVector = TablerIcons.Scan,
        contentDescription = "摄像头扫码",
      )
    }
  
  internal val `lambda$655317304`: @Composable RowScope.() -> Unit =
    {
      IconButtonContent("确认", Icons.Filled.Check)
    }
  
  internal val `lambda$2059186490`: @Composable RowScope.() -> Unit =
    {
      IconButtonContent("取消", Icons.Filled.Close)
    }
  
  internal val `lambda$1847786828`: @Composable () -> Unit =
    {
      Text(text = "重置")
    }
  
  /**
   * Text for the prompt that asks the user to confirm before the current ticket is cleared, which
   * goes with the reset action.
   */
  internal val `lambda$-1745245875`: @Composable () -> Unit =
    {
      Text(text = "确认要清空当前单据吗?")
    }
}
