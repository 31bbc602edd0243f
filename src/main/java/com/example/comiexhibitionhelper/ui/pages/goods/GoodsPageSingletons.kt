/*
 * Holds the fixed labels, icons, tooltips and small rows for the goods management screen as
 * composable lambdas, each created once inside a singleton object. Each val is built when the
 * object is first used and then reused, so callers pass the same lambda instance on every
 * recomposition, and Compose can treat those slot arguments as unchanged and skip them. Tooltip
 * lambdas call the matching text lambda, so a label and its tooltip always show the same string.
 * Icon lambdas pass a null content description and rely on nearby text for meaning; nothing here
 * holds state or needs a call order.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MoveToInbox
import androidx.compose.material.icons.filled.Outbox
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Queue
import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.comiexhibitionhelper.ui.components.IconButtonContent

import compose.icons.FontAwesomeIcons
import compose.icons.TablerIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Barcode
import compose.icons.tablericons.Scan

/**
 * 商品管理界面集中缓存的稳定 lambda。
 */
internal object GoodsPageSingletons {
  /**
   * The RowScope receiver lets this be passed to a row-scoped button content slot; the label and
   * icon are handed to IconButtonContent, which decides how they are laid out.
   */
  internal val confirmButtonContent: @Composable RowScope.() -> Unit = @Composable { 
                    IconButtonContent("确认", Icons.Filled.Check)
                }

  internal val cancelButtonContent: @Composable RowScope.() -> Unit = @Composable { 
                    IconButtonContent("取消", Icons.Filled.Close)
                }

  internal val deleteGoodsText: @Composable () -> Unit = @Composable { Text("删除商品") }

  internal val deleteGoodsWarningText: @Composable () -> Unit = @Composable { Text("如已有单据关联此商品，将无法删除") }

  internal val goodsManagementText: @Composable () -> Unit = @Composable { Text("商品管理") }

  internal val importGoodsText: @Composable () -> Unit = @Composable { Text("导入商品(scv文件)") }

  /**
   * PlainTooltip must be called with a TooltipScope receiver, which is why every tooltip lambda
   * here has that type rather than a plain composable. The body calls importGoodsText instead of
   * repeating the string, so the import label and its tooltip change together.
   */
  internal val importGoodsTooltip: @Composable TooltipScope.() -> Unit = @Composable { PlainTooltip {
                        importGoodsText()
                    } }

  /**
   * With contentDescription set to null, screen readers announce nothing for this icon, so the
   * accompanying label or tooltip has to carry its meaning; the same holds for every icon lambda
   * below.
   */
  internal val moveToInboxIcon: @Composable () -> Unit = @Composable { Icon(Icons.Filled.MoveToInbox, contentDescription = null) }

  internal val exportCsvText: @Composable () -> Unit = @Composable { Text("导出为scv文件") }

  /**
   * The tooltip and the label share exportCsvText, so changing that text changes both.
   */
  internal val exportCsvTooltip: @Composable TooltipScope.() -> Unit = @Composable { PlainTooltip {
                        exportCsvText()
                    } }

  internal val outboxIcon: @Composable () -> Unit = @Composable { Icon(Icons.Filled.Outbox, contentDescription = null) }

  internal val comboSetText: @Composable () -> Unit = @Composable { Text("组成套装") }

  internal val comboSetTooltip: @Composable TooltipScope.() -> Unit = @Composable { PlainTooltip {
                        comboSetText()
                    } }

  internal val queueIcon: @Composable () -> Unit = @Composable { Icon(Icons.Filled.Queue, contentDescription = null) }

  internal val syncDataText: @Composable () -> Unit = @Composable { Text("同步数据(扫码)") }

  internal val syncDataTooltip: @Composable TooltipScope.() -> Unit = @Composable { PlainTooltip {
                        syncDataText()
                    } }

  internal val scanIcon: @Composable () -> Unit = @Composable { Icon(TablerIcons.Scan, contentDescription = null) }

  internal val addGoodsText: @Composable () -> Unit = @Composable { Text("新增商品") }

  internal val addGoodsTooltip: @Composable TooltipScope.() -> Unit = @Composable { PlainTooltip {
                        addGoodsText()
                    } }

  /**
   * addDiscountIcon further down draws the same AddCircle glyph but is a separate lambda, so
   * changing this one leaves the discount button as it is.
   */
  internal val addCircleIcon: @Composable () -> Unit = @Composable { Icon(Icons.Filled.AddCircle, contentDescription = null) }

  internal val operationText: @Composable () -> Unit = @Composable { Text("操作") }

  internal val operationTooltip: @Composable TooltipScope.() -> Unit = @Composable { PlainTooltip {
                        operationText()
                    } }

  internal val moreVertIcon: @Composable () -> Unit = @Composable { Icon(Icons.Filled.MoreVert, contentDescription = null) }

  /**
   * Lays out checkbox icon, an 8dp gap and the label from left to right, centred vertically so the
   * 20dp icon lines up with the text height.
   */
  internal val selectAllRow: @Composable () -> Unit = @Composable { Row(
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // size(20.dp) comes before padding, so the 1dp bottom padding
                                    // is taken from inside the 20dp box: the glyph gets a 20 by 19
                                    // area and is drawn 1dp higher relative to the text.
                                    Icon(
                                        imageVector = Icons.Filled.CheckBox,
                                        contentDescription = null,
                                        modifier = Modifier.size(20.dp).padding(bottom = 1.dp)
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text("全选")
                                } }

  /**
   * Same layout as selectAllRow, but written out separately, so a change to icon size or spacing
   * has to be made in both rows to keep them aligned.
   */
  internal val exitSelectionRow: @Composable () -> Unit = @Composable { Row(
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The AutoMirrored icon flips horizontally in right-to-left
                                    // layouts, unlike the other icons in this object.
                                    Icon(
                                        imageVector = Icons.AutoMirrored.Filled.ExitToApp,
                                        contentDescription = null,
                                        modifier = Modifier.size(20.dp).padding(bottom = 1.dp)
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text("退出勾选")
                                } }

  internal val addDiscountText: @Composable () -> Unit = @Composable { Text("新增优惠")}

  internal val addDiscountTooltip: @Composable TooltipScope.() -> Unit = @Composable { PlainTooltip {
                        addDiscountText()
                    } }

  internal val addDiscountIcon: @Composable () -> Unit = @Composable { Icon(Icons.Filled.AddCircle, contentDescription = null) }

  /**
   * The ColumnScope receiver lets these labels fill a slot that lays its content out in a column,
   * such as the content of a tab.
   */
  internal val goodsEditTab: @Composable ColumnScope.() -> Unit = @Composable { Text("商品编辑") }

  internal val discountEditTab: @Composable ColumnScope.() -> Unit = @Composable { Text("优惠编辑") }

  internal val scanQrText: @Composable () -> Unit = @Composable { Text("扫描二维码") }

  internal val photoCameraIcon: @Composable () -> Unit = @Composable { Icon(Icons.Filled.PhotoCamera, contentDescription = null) }

  internal val pickQrFromAlbumText: @Composable () -> Unit = @Composable { Text("从相册中选择二维码") }

  internal val photoLibraryIcon: @Composable () -> Unit = @Composable { Icon(Icons.Filled.PhotoLibrary, contentDescription = null) }

  internal val printBarcodeText: @Composable () -> Unit = @Composable { Text("打印入库条码") }

  /**
   * 22dp overrides the Material 3 Icon default of 24dp, so this barcode glyph renders slightly
   * smaller than the other icons here.
   */
  internal val barcodeIcon: @Composable () -> Unit = @Composable { Icon(
                                    FontAwesomeIcons.Solid.Barcode,
                                    contentDescription = null,
                                    modifier = Modifier.size(22.dp)
                                ) }

  internal val printQrText: @Composable () -> Unit = @Composable { Text("打印入库二维码") }

  internal val qrCodeIcon: @Composable () -> Unit = @Composable { Icon(Icons.Filled.QrCode, contentDescription = null) }

  internal val exportQrText: @Composable () -> Unit = @Composable { Text("导出入库二维码") }

  /**
   * Draws the same PhotoLibrary glyph as photoLibraryIcon and exportCsvPhotoLibraryIcon, but each
   * is its own lambda instance, so they can be changed independently.
   */
  internal val exportQrPhotoLibraryIcon: @Composable () -> Unit = @Composable { Icon(Icons.Filled.PhotoLibrary, contentDescription = null) }

  internal val exportBarcodeText: @Composable () -> Unit = @Composable { Text("导出入库条码") }

  /**
   * Repeats barcodeIcon, including the 22dp size; both must be edited if the barcode icon should
   * look the same in the print and export menus.
   */
  internal val exportBarcodeIcon: @Composable () -> Unit = @Composable { Icon(
                                    FontAwesomeIcons.Solid.Barcode,
                                    contentDescription = null,
                                    modifier = Modifier.size(22.dp)
                                ) }

  internal val exportQrCodeText: @Composable () -> Unit = @Composable { Text("导出为二维码") }

  /**
   * Draws the same QrCode glyph as qrCodeIcon but is a separate val, so one can change without the
   * other.
   */
  internal val exportQrCodeIcon: @Composable () -> Unit = @Composable { Icon(Icons.Filled.QrCode, contentDescription = null) }

  internal val exportCsvFileText: @Composable () -> Unit = @Composable { Text("导出为 scv 文件") }

  /**
   * Same PhotoLibrary icon as the other export entry; as a distinct instance it can be swapped for
   * a file-style icon without affecting the QR code menus.
   */
  internal val exportCsvPhotoLibraryIcon: @Composable () -> Unit = @Composable { Icon(Icons.Filled.PhotoLibrary, contentDescription = null) }
}
