/*
 * Builds text markup for a receipt printer, with alignment markers, bold and size tags, and qrcode
 * or barcode elements. The ticket template reads the group name and QR prefix from GlobalStore at
 * call time, then joins goods lines, optional free-gift lines, totals, item count and remark. The
 * other builders return fixed test and label layouts, and each result ends with a newline.
 */
package com.example.comiexhibitionhelper.service

import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.data.model.TicketGood

fun getTicketTemplate(ticket: Ticket?, ticketGoodList: List<TicketGood>): String {
  val qrcodePrefix = GlobalStore.qrcodePrefix.value
  val hasQrcodePrefix = qrcodePrefix.isNotEmpty()

  // 构建主要商品行
  val ticketGoodsString = ticketGoodList.joinToString("\n") { item ->
    "[L]<b>${item.good.name}:</b>[R]${item.good.price}" + " x " + "${item.number}"
  }

  // The free-gift section is added only for a non-empty discountTicketGoods list, and each gift
  // line shows the word for free instead of a price.
  val ticketDiscountGoodsString = if (ticket != null) {
    val discountTicketGoods = ticket.discountTicketGoods
    if (discountTicketGoods != null) {
      if (discountTicketGoods.isNotEmpty()) {
        val discountItemsText = discountTicketGoods.joinToString("\n") { item ->
          val unitPrice = "免费"
          "[L]<b>${item.good.name}:</b>[R]$unitPrice x ${item.number}"
        }
        "\n[L]--------------------------------\n[L]<b>满赠商品:</b>\n$discountItemsText"
      } else {
        ""
      }
    } else {
      ""
    }
  } else {
    ""
  }

  // 计算总价
  // Subtotal comes from the goods list, not ticket.total, so it shows the pre-reduction price the
  // reduction line subtracts from.
  var ticketGoodsTotal = 0.0
  // Example: 12.0 x 2 plus 5.0 x 1 gives 29.0. With reductionPrice 4, the receipt shows 29.0, then
  // minus 4, then ticket.total. Without a ticket, the total falls back to this sum.
  for (item in ticketGoodList) {
    ticketGoodsTotal += item.good.price * item.number
  }

  // 构建总价部分
  val ticketTotal = if (ticket?.reductionPrice != null && ticket.reductionPrice!! > 0) {
    "[L]<b>小计:</b>[R]${priceFormat(ticketGoodsTotal)}\n" +
      "[L]<b>满减优惠:</b>[R]-${priceFormat(ticket.reductionPrice!!.toDouble())}\n" +
      "[L]<b>实付:</b>[R]${priceFormat(ticket.total)}\n"
  } else {
    "[L]<b>总计:</b>[R]${priceFormat((ticket?.total) ?: ticketGoodsTotal)}\n"
  }

  // 计算商品总数量
  var totalItems = 0
  // The count uses the ticket's own goods and gift lists, not ticketGoodList, so a null ticket
  // gives 0.
  ticket?.ticketGoods?.forEach { item -> totalItems += item.number }
  ticket?.discountTicketGoods?.forEach { item -> totalItems += item.number }

  val groupName = GlobalStore.groupName.value

  // The hyphen appears only when a prefix is set: prefix A with id 7 gives A-7, and no prefix
  // gives 7.
  val remark = GlobalStore.qrcodePrefix.let {
    "${it.value}${if (hasQrcodePrefix) "-" else ""}${ticket?.id}"
  }

  // 格式化日期
  val ticketDate = ticket?.let {
    formatDate(it.createTime).trim()
  } ?: ""
  // 构建完整模板
  return """[C]<font size='big'>$groupName</font>
[C]<font size='big'>单号:$remark</font>
[L]
[L]创建时间: $ticketDate
[L]================================
$ticketGoodsString$ticketDiscountGoodsString
[L]
[L]================================
[L]<b>件数:</b>[R]$totalItems
$ticketTotal[L]<b>备注:</b> ${ticket?.remark ?: ""}
""".trimIndent() + "\n"
}
fun getTestTemplate(): String = """
[C]<font size='big'>豆津账本</font>
[C]Doujin-Ledger
[L]
[L]============================
[L]
[L]浏览器扫码进入官网:
[L]
[C]<qrcode size='30'>https://www.sample-site.example/</qrcode>
""".trimIndent() + "\n"
/**
 * Scanning this label yields the good's uuid.
 */
fun getGoodQrTemplate(good: Good): String = """
[C]<font size='big'>${good.name}</font>
[L]
[C]<qrcode size='30'>${good.uuid}</qrcode>
""".trimIndent() + "\n"
fun getGoodBarCodeTemplate(good: Good): String = """
[C]<font size='big'>${good.name}</font>
[L]
[C]<barcode type='ean13' height='10'>${good.uuid}</barcode>
""".trimIndent() + "\n"
