/*
 * Holds the fixed UI pieces of the statistics detail page as composable lambdas kept in one
 * object: button contents, tooltip bodies, icons, text labels and the scaffold body. Each tooltip
 * body wraps the matching label in a PlainTooltip, so a tooltip always shows the same text as its
 * label. scaffoldContent takes the padding supplied by a scaffold and lays out a white top strip,
 * the detail list, and a white bottom strip in one column.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CameraEnhance
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.comiexhibitionhelper.ui.components.IconButtonContent

/**
 * Each val is created once when the object is first used, so every read returns the same lambda
 * instance rather than building a new one for each caller.
 */
internal object StatisticsDetailPageSingletons {
  /**
   * The RowScope receiver lets this lambda be passed directly to any slot that expects row
   * content, with IconButtonContent given a text and an icon.
   */
  val confirmButton: @Composable RowScope.() -> Unit = {
    IconButtonContent("确认", Icons.Filled.Check)
  }

  val cancelButton: @Composable RowScope.() -> Unit = {
    IconButtonContent("取消", Icons.Filled.Close)
  }

  val billDetailTitle: @Composable () -> Unit = {
    androidx.compose.material3.Text(
        text = "账单明细"
    )
  }

  val printLabel: @Composable () -> Unit = {
    androidx.compose.material3.Text(
        text = "打印"
    )
  }

  /**
   * Calls printLabel instead of repeating the text, so changing that label also changes this
   * tooltip.
   */
  val printTooltip: @Composable TooltipScope.() -> Unit = {
    PlainTooltip {
      printLabel()
    }
  }

  /**
   * contentDescription is null, so this icon adds no accessibility text of its own.
   */
  val printIcon: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = Icons.Outlined.Print,
        contentDescription = null
    )
  }

  val snapshotLabel: @Composable () -> Unit = {
    androidx.compose.material3.Text(
        text = "生成快照"
    )
  }

  val snapshotTooltip: @Composable TooltipScope.() -> Unit = {
    PlainTooltip {
      snapshotLabel()
    }
  }

  val cameraIcon: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = Icons.Filled.CameraEnhance,
        contentDescription = null
    )
  }

  val qrLabel: @Composable () -> Unit = {
    androidx.compose.material3.Text(
        text = "查看二维码"
    )
  }

  val qrTooltip: @Composable TooltipScope.() -> Unit = {
    PlainTooltip {
      qrLabel()
    }
  }

  val qrIcon: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = Icons.Filled.QrCode,
        contentDescription = null
    )
  }

  val addProductLabel: @Composable () -> Unit = {
    androidx.compose.material3.Text(
        text = "添加单据商品"
    )
  }

  val addProductTooltip: @Composable TooltipScope.() -> Unit = {
    PlainTooltip {
      addProductLabel()
    }
  }

  val addIcon: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = Icons.Filled.AddCircle,
        contentDescription = null
    )
  }

  /**
   * paddingValues sizes the two white strips; for example, with 64dp top padding, 80dp bottom
   * padding and an 800dp column, the list row receives the remaining 656dp.
   */
  val scaffoldContent: @Composable (PaddingValues) -> Unit = { paddingValues: PaddingValues ->
    Column(
      modifier = Modifier,
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // White strips fill the space covered by the top and bottom bars
      Row(
        modifier = Modifier
            .height(paddingValues.calculateTopPadding())
            .background(Color.White)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {}
      // weight(1f) gives this row all the height the two fixed strips leave over, and the
      // horizontal padding insets the list by 10dp on each side.
      Row(
        modifier = Modifier
            .weight(1f)
            .padding(horizontal = 10.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {
        StatisticsDetailList()
      }
      // Mirrors the top strip, using the bottom padding so the list stays clear of whatever the
      // bottom inset covers.
      Row(
        modifier = Modifier
            .height(paddingValues.calculateBottomPadding())
            .background(Color.White)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {}
    }
  }

  val productHeader: @Composable () -> Unit = {
    androidx.compose.material3.Text(
        text = "商品"
    )
  }

  val quantityHeader: @Composable () -> Unit = {
    androidx.compose.material3.Text(
        text = "数量"
    )
  }

  /**
   * Renders the same content as cancelButton but is a separate instance, so either one can be
   * changed without affecting the other.
   */
  val dialogCancelButton: @Composable RowScope.() -> Unit = {
    IconButtonContent("取消", Icons.Filled.Close)
  }

  val printDocumentLabel: @Composable () -> Unit = {
    androidx.compose.material3.Text(
        text = "打印单据"
    )
  }

  val confirmPrintLabel: @Composable () -> Unit = {
    androidx.compose.material3.Text(
        text = "确认打印单据吗"
    )
  }
}
