/*
 * Shows one ticket's detail: its totals, the sold lines and the gift lines, with top-bar actions
 * to print it, snapshot it, show it as a QR code and add a line. The page, list and row
 * composables share the StatisticsDetail, Statistics and GoodsModel view models through
 * viewModel(). Each change to a line goes through StatisticsDetail first. Only in its callback
 * does GoodsModel take the same change, a set get its set cost adjusted, and refreshTicket reload
 * the ticket so its totals follow. Free stock for adding or editing comes from getCalculateStock.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.BlueToothVM
import com.example.comiexhibitionhelper.data.model.DiscountTicketGood
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.SnapshotItem
import com.example.comiexhibitionhelper.data.model.SnapshotState
import com.example.comiexhibitionhelper.data.model.SnapshotVM
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.data.model.StatisticsDetail
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.data.model.TicketSnapshot
import com.example.comiexhibitionhelper.service.calculateStorage
import com.example.comiexhibitionhelper.service.formatDate
import com.example.comiexhibitionhelper.service.getTicketTemplate
import com.example.comiexhibitionhelper.service.priceFormat
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.QrDialog
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.TicketGoodEditor
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import com.example.comiexhibitionhelper.ui.components.requestPrinterPermissions
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Gift
import kotlinx.coroutines.Dispatchers

/**
 * Reads ticket and ticketGoodList through their State objects, so the template gets the values
 * current when printing runs, not when the page composed. Printing happens only when
 * connectPrinter returns a non-null value; the lambda given to it shows an error snackbar.
 */
fun printTicket(
    vm: BlueToothVM,
    context: AppUIContext,
    ticket: State<Ticket?>,
    ticketGoodList: State<List<TicketGood>>
) {
    vm.connectPrinter {
        context.useMessage(UseMessageParams("连接打印机失败", type = SnackbarType.Error))
    }?.run {
        printFormattedText(getTicketTemplate(ticket.value, ticketGoodList.value))
    }
}

/**
 * Stock still free for a good: its stock less the lines that sold it, the sets that took it and
 * what [held] (an open order's stock cache) holds of it. A set has as much as its scarcest member.
 */
fun getCalculateStock(good: Good, calculateStorage: Int, goodsModel: GoodsModel, held: Map<Int, Int> = mapOf()): Int =
  if (good.setIds.isNullOrEmpty()) (calculateStorage - goodsModel.getSetCost(good.id) - (held[good.id] ?: 0)).coerceAtLeast(0)
  else good.setIds.split(",").minOfOrNull { id ->
    goodsModel.goodMap.value[id.toInt()]?.let {
      // Plain good example: calculateStorage 10, set cost 3 and held 2 leave 5, and a result below
      // zero becomes 0. A set's own calculateStorage and held entry are not read. Each id in its
      // comma list is looked up in goodMap, that member's free stock is computed recursively from
      // its own stock and lines, and the set gets the smallest, so members with 4 and 2 free give
      // 2. An id not in goodMap counts as 0, and a non-numeric id makes toInt throw.
      getCalculateStock(it, calculateStorage(it.stock, it.ticketGoods ?: listOf()), goodsModel, held)
    } ?: 0
  } ?: 0

/**
 * Reloads the ticket list, whose totals follow the edited lines, and shows the reloaded ticket here.
 */
fun refreshTicket(statistics: Statistics, statisticsDetail: StatisticsDetail) =
  statistics.getTicketList {
    // The callback swaps the shown ticket for the reloaded one with the same id; if no ticket is
    // shown or none matches, setTicket is not called.
    statistics.ticketList.value.find { it.id == statisticsDetail.ticket.value?.id }
      ?.let { statisticsDetail.setTicket(it) }
  }

/**
 * Dialog flags live in remember, so they reset when the page leaves composition; the data itself
 * lives in the view models.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatisticsDetailPage(ctx: AppUIContext) {
  val statistics = viewModel<Statistics>()
  val statisticsDetail = viewModel<StatisticsDetail>()
  val goodsModel = viewModel<GoodsModel>()
  val blueToothVM = viewModel<BlueToothVM>()
  val snapshotVM = viewModel<SnapshotVM>()

  // Kept as State rather than delegated, so printTicket, running later on another dispatcher,
  // reads the latest values.
  val ticket = statisticsDetail.ticket.collectAsState()
  val ticketGoodList = statisticsDetail.ticketGoodList.collectAsState()
  val goodList by goodsModel.goodList.collectAsState()

  val showPrintDialog = remember { mutableStateOf(false) }
  val showQrcode = remember { mutableStateOf(false) }
  val showAddDialog = remember { mutableStateOf(false) }
  // The good picked in the add dialog; dismissing does not clear it, so reopening keeps the last
  // choice.
  val addGood = remember { mutableStateOf<Good?>(null) }
  // Raw text of the quantity field, parsed on each recomposition, so half-typed or empty input is
  // allowed and simply disables confirm.
  val addNumber = remember { mutableStateOf("1") }

  // The printer talks over a socket, so printing leaves the main thread.
  val print = requestPrinterPermissions {
    scope(Dispatchers.IO) { printTicket(blueToothVM, ctx, ticket, ticketGoodList) }
  }

  // The snapshot takes the ticket's id (with the qrcode prefix) and its lines.
  val createSnapshot = {
    ticket.value?.let { t ->
      val qrcode = GlobalStore.getQrcodePrefix() + t.id
      // The id is the prefix plus the ticket id, so snapshotting the same ticket twice gives the
      // same id. The first lambda reports that case, and the trailing one reloads the snapshot
      // list and confirms. Gift lines are not included, and nothing happens while no ticket is
      // loaded.
      snapshotVM.createSnapshot(TicketSnapshot(
        id = qrcode,
        state = SnapshotState.New.value,
        createTime = t.createTime,
        list = ticketGoodList.value.map { SnapshotItem(null, qrcode, it.good.name, it.number, it.goodId, it.good.uuid) }
      ), {
        ctx.useMessage(UseMessageParams("快照已存在", type = SnackbarType.Error))
      }) {
        snapshotVM.getSnapshotList()
        ctx.useMessage(UseMessageParams("快照已生成"))
      }
    }
  }

  // The top-bar buttons only set the dialog flags below or call createSnapshot; the body comes
  // from scaffoldContent.
  Scaffold(
    topBar = { TopAppBar(
      title = StatisticsDetailPageSingletons.billDetailTitle,
      navigationIcon = {
        IconButton(onClick = { ctx.nav.popBackStack() }) {
          Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
      },
      actions = {
        TooltipBox(
          positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
          tooltip = StatisticsDetailPageSingletons.printTooltip,
          state = rememberTooltipState()
        ) { IconButton(onClick = { showPrintDialog.value = true }, content = StatisticsDetailPageSingletons.printIcon) }
        TooltipBox(
          positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
          tooltip = StatisticsDetailPageSingletons.snapshotTooltip,
          state = rememberTooltipState()
        ) { IconButton(onClick = { createSnapshot() }, content = StatisticsDetailPageSingletons.cameraIcon) }
        TooltipBox(
          positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
          tooltip = StatisticsDetailPageSingletons.qrTooltip,
          state = rememberTooltipState()
        ) { IconButton(onClick = { showQrcode.value = true }, content = StatisticsDetailPageSingletons.qrIcon) }
        TooltipBox(
          positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
          tooltip = StatisticsDetailPageSingletons.addProductTooltip,
          state = rememberTooltipState()
        ) { IconButton(onClick = { showAddDialog.value = true }, content = StatisticsDetailPageSingletons.addIcon) }
      }
    ) },
    content = StatisticsDetailPageSingletons.scaffoldContent
  )

  // The flag is cleared before print() so the dialog closes at once while printing goes on in the
  // background.
  if (showPrintDialog.value) {
    AlertDialog(
      onDismissRequest = { showPrintDialog.value = false },
      confirmButton = {
        Button(onClick = {
          showPrintDialog.value = false
          print()
        }, shape = RoundedCornerShape(4.dp), content = StatisticsDetailPageSingletons.confirmButton)
      },
      dismissButton = {
        Button(onClick = { showPrintDialog.value = false }, shape = RoundedCornerShape(4.dp), content = StatisticsDetailPageSingletons.dialogCancelButton)
      },
      title = StatisticsDetailPageSingletons.printDocumentLabel,
      text = StatisticsDetailPageSingletons.confirmPrintLabel,
      shape = RoundedCornerShape(6.dp)
    )
  }

  // The QR dialog needs a loaded ticket; its rows are name and quantity pairs of the sold lines,
  // without gift lines.
  ticket.value?.let { t ->
    if (showQrcode.value) {
      QrDialog(
        t.id.toString(),
        t.createTime,
        ticketGoodList.value.map { arrayOf(it.good.name, it.number.toString()) },
        onDismissRequest = { showQrcode.value = false }
      )
    }
  }

  if (showAddDialog.value) {
    val good = addGood.value
    // Null for empty or non-numeric text, which keeps confirm disabled.
    val number = addNumber.value.toIntOrNull()
    // Free stock of the chosen good, or 0 with none chosen. With stock 3, a quantity of 3 enables
    // confirm while 4 or 0 does not.
    val stock = good?.let { getCalculateStock(it, calculateStorage(it.stock, it.ticketGoods ?: listOf()), goodsModel) } ?: 0
    AlertDialog(
      onDismissRequest = { showAddDialog.value = false },
      confirmButton = {
        Button(
          onClick = {
            statisticsDetail.addTicketGood(good!!, number!!) { ticketGood ->
              // The goods list keeps the new line, so the good's stock follows.
              goodsModel.addTicketGood(ticketGood)
              // Only sets change their set cost, here by the added quantity. The !! on good and
              // number rely on enabled requiring both to be non-null.
              if (!good.setIds.isNullOrEmpty()) goodsModel.updateSetCost(good.id, number)
              refreshTicket(statistics, statisticsDetail)
              // The dialog closes only in the callback, so it stays open until addTicketGood
              // answers; addGood and addNumber keep their values.
              showAddDialog.value = false
            }
          },
          enabled = good != null && number != null && number > 0 && number <= stock,
          shape = RoundedCornerShape(4.dp),
          content = StatisticsDetailPageSingletons.confirmButton
        )
      },
      dismissButton = {
        Button(onClick = { showAddDialog.value = false }, shape = RoundedCornerShape(4.dp), content = StatisticsDetailPageSingletons.cancelButton)
      },
      title = StatisticsDetailPageSingletons.addProductLabel,
      text = {
        Column {
          // A fixed height bounds the lazy list inside the dialog and keeps the quantity field
          // below it in view; rows are keyed by good id.
          LazyColumn(modifier = Modifier.height(240.dp)) {
            items(goodList, key = { it.id }) { g ->
              Row(
                modifier = Modifier.fillMaxWidth().clickable { addGood.value = g },
                verticalAlignment = Alignment.CenterVertically
              ) {
                // Selection compares ids, so a good re-read into goodList stays selected; tapping
                // the row and tapping the radio both pick g.
                RadioButton(selected = g.id == good?.id, onClick = { addGood.value = g })
                Text(text = "${g.name} ¥${priceFormat(g.price)}")
              }
            }
          }
          // NumberPassword only asks for a digit keypad and does not filter input, so the parse
          // above still decides validity.
          OutlinedTextField(
            value = addNumber.value,
            onValueChange = { addNumber.value = it },
            label = { Text("数量") },
            supportingText = { if (good != null) Text("库存: $stock") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true
          )
        }
      },
      shape = RoundedCornerShape(6.dp)
    )
  }
}

/**
 * One lazy list holds a header item, then the sold lines, then the gift lines. Its scroll state
 * belongs to StatisticsDetail, so the position outlives this composable.
 */
@Composable
fun StatisticsDetailList() {
  val statisticsDetail = viewModel<StatisticsDetail>()
  val ticket by statisticsDetail.ticket.collectAsState()
  val ticketGoodListState = statisticsDetail.ticketGoodList.collectAsState()
  val discountTicketGoods by statisticsDetail.discountTicketGoods.collectAsState()
  // Read once per composition so the count, key and item lambdas below all see the same list.
  val ticketGoods = ticketGoodListState.value

  LazyColumn(
    modifier = Modifier.fillMaxWidth().fillMaxHeight(),
    state = statisticsDetail.ticketGoodListState
  ) {
    item {
      // Ticket facts show only once a ticket is loaded; the column headings below show either way.
      ticket?.let { t ->
        Column(modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
          Text(text = "单据ID: ${t.id}", fontSize = 5.em)
          Text(text = formatDate(t.createTime))
          Text(text = "金额: ¥${priceFormat(t.total)}", fontWeight = FontWeight.Bold)
          // The reduction row appears only for a positive amount; null or 0 hides it.
          if (t.reductionPrice != null && t.reductionPrice > 0) {
            Text(text = "满减优惠: -¥${priceFormat(t.reductionPrice)}", color = Color.Red)
          }
          if (!t.remark.isNullOrBlank()) Text(text = "备注: ${t.remark}")
        }
      }
      Row(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween
      ) {
        StatisticsDetailPageSingletons.productHeader()
        StatisticsDetailPageSingletons.quantityHeader()
      }
    }
    // Line ids and gift-line ids come from two tables, so the keys tell them apart.
    items(
      count = ticketGoods.size,
      key = TicketGoodItemKey({ _, tg -> "ticketGood${tg.id}" }, ticketGoods),
      contentType = TicketGoodContentType(ticketGoods),
      itemContent = { index -> with(TicketGoodItem(ticketGoods)) { invoke(index) } }
    )
    // Gift lines get the State, not its value, so their offset uses the sold-line count current
    // when they compose.
    items(
      count = discountTicketGoods.size,
      key = DiscountTicketGoodItemKey({ _, dtg -> "discountTicketGood${dtg.id}" }, discountTicketGoods),
      contentType = DiscountTicketGoodContentType(discountTicketGoods),
      itemContent = { index -> with(DiscountTicketGoodItem(discountTicketGoods, ticketGoodListState)) { invoke(index) } }
    )
  }
}

/**
 * A tap edits the line's quantity or deletes it; a long press shows the good.
 */
@Composable
fun StatisticsDetailListItem(tg: TicketGood) {
  val statistics = viewModel<Statistics>()
  val statisticsDetail = viewModel<StatisticsDetail>()
  val goodsModel = viewModel<GoodsModel>()
  val goodList by goodsModel.goodList.collectAsState()
  val showEditor = remember { mutableStateOf(false) }
  val showGoodDetail = remember { mutableStateOf(false) }
  // The goods list carries the lines that sold each good, which its stock needs.
  val good = goodList.firstOrNull { it.id == tg.goodId } ?: tg.good
  // Decides whether an edit or delete also changes the set cost.
  val isSet = !good.setIds.isNullOrEmpty()

  Surface(
    modifier = Modifier
      .fillMaxWidth()
      .combinedClickable(
        onClick = { showEditor.value = true },
        onLongClick = { showGoodDetail.value = true }
      ),
    shape = RoundedCornerShape(4.dp),
    color = smartTheme(MaterialTheme.colorScheme.surface, Color.White),
    shadowElevation = 3.dp
  ) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(10.dp),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Column {
        // Name and price come from the line's own good, while stock checks use the fresher good
        // found above.
        Text(text = tg.good.name, fontSize = 4.5.em, fontWeight = FontWeight.Bold)
        Text(text = "¥${priceFormat(tg.good.price)}")
      }
      Text(text = "x ${tg.number}", fontSize = 4.5.em)
    }
  }
  if (showEditor.value) {
    // With 3 free and 2 already on this line, the editor allows up to 5. The tg.id!! calls expect
    // a saved line with an id.
    TicketGoodEditor(
      onConfirm = { number ->
        statisticsDetail.updateTicketGoodNumber(tg.id!!, number) {
          goodsModel.updateTicketGood(tg, number)
          // The set cost moves by the change only: going from 2 to 5 adds 3, and going from 5 to 2
          // subtracts 3.
          if (isSet) goodsModel.updateSetCost(good.id, number - tg.number)
          refreshTicket(statistics, statisticsDetail)
          showEditor.value = false
        }
      },
      onDelete = {
        statisticsDetail.deleteTicketGood(tg.id!!) {
          goodsModel.deleteTicketGood(tg)
          // Deleting returns the whole quantity, so the set cost drops by all of it.
          if (isSet) goodsModel.updateSetCost(good.id, -tg.number)
          refreshTicket(statistics, statisticsDetail)
          showEditor.value = false
        }
      },
      onClose = { showEditor.value = false },
      initialCount = tg.number,
      // The line's own quantity is already counted as sold, so it may be kept.
      maxCount = getCalculateStock(good, calculateStorage(good.stock, good.ticketGoods ?: listOf()), goodsModel) + tg.number
    )
  }
  // StatisticsGoodDetail receives the flag itself rather than a close callback.
  if (showGoodDetail.value) {
    StatisticsGoodDetail(good, showGoodDetail)
  }
}

/**
 * Read-only row for a gift line with no click handlers, so gift lines cannot be edited or deleted
 * from this page; without a discount name a default label shows.
 */
@Composable
fun DiscountTicketGoodDetailItem(dtg: DiscountTicketGood) {
  Surface(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(4.dp),
    color = smartTheme(MaterialTheme.colorScheme.surface, Color.White),
    shadowElevation = 3.dp
  ) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(10.dp),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
          imageVector = FontAwesomeIcons.Solid.Gift,
          contentDescription = null,
          tint = Color(0xFFE65100),
          modifier = Modifier.size(16.dp)
        )
        Column(modifier = Modifier.padding(start = 6.dp)) {
          Text(text = dtg.good.name, fontSize = 4.5.em, fontWeight = FontWeight.Bold)
          Text(text = dtg.discountName ?: "满赠商品", color = Color(0xFFE65100))
        }
      }
      Text(text = "x ${dtg.number}", fontSize = 4.5.em, color = Color(0xFFE65100))
    }
  }
}
