package com.example.comiexhibitionhelper.ui.pages.goods

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.SyncGood
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import com.github.doyaaaaaken.kotlincsv.dsl.csvReader
import com.github.doyaaaaaken.kotlincsv.dsl.csvWriter
import kotlinx.coroutines.Job
import java.io.InputStream
import java.io.OutputStream

/**
 * The goods page's CSV handlers: importCsvHandler opens a file picker, exportCsvHandler the
 * create-document picker.
 */
data class UseGoodsCsvReturn(val importCsvHandler: () -> Unit, val exportCsvHandler: () -> Unit)

// One row a good, with the fields a goods QR code carries; tags are joined with "|".
private val goodsCsvHeaders = listOf("ID", "名称", "价格", "库存", "标签", "套装", "备注", "UUID")

/**
 * Export writes the checked goods, or every good when none is checked. Import reads such a file
 * and adds the goods whose uuid is new, with their tags and sets, the same way a goods QR code is
 * synced.
 */
@Composable
fun useCsv(messager: ((UseMessageParams) -> Job)?): UseGoodsCsvReturn {
    val ctx = LocalContext.current
    val goodsModel = viewModel<GoodsModel>()
    val ticketsModel = viewModel<TicketsModel>()

    fun writeCsv(stream: OutputStream) {
        // An empty checkedList means nothing is selected, not that there are no goods, so the
        // whole list is exported.
        val goods = goodsModel.checkedList.value.ifEmpty { goodsModel.goodList.value }
        val rows = mutableListOf(goodsCsvHeaders)
        // Sorting by id makes the row order independent of list order or the order in which goods
        // were checked.
        goods.sortedBy { it.id }.forEach { good ->
            rows.add(
                listOf(
                    good.id.toString(), good.name, good.price.toString(), good.stock.toString(),
                    good.tags?.joinToString("|") { it.name } ?: "", good.setIds ?: "",
                    good.remark ?: "", good.uuid ?: ""
                )
            )
        }
        csvWriter().writeAll(rows, stream)
    }

    // The header row is skipped; a row with too few cells or a bad number fails the whole file.
    fun readCsv(stream: InputStream): List<SyncGood> =
        csvReader().readAll(stream).drop(1).map { row ->
            SyncGood(
                id = row[0].toInt(),
                name = row[1],
                price = row[2].toDouble(),
                stock = row[3].toInt(),
                tags = row[4].split("|").filter { it.isNotEmpty() },
                setIds = row[5].ifEmpty { null },
                remark = row[6].ifEmpty { null },
                uuid = row[7].ifEmpty { null }
            )
        }

    /**
     * The MIME type given to the create-document picker. The file name is passed at launch.
     */
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/comma-separated-values")
    ) { uri: Uri? ->
        // If the stream cannot be opened, nothing is written.
        if (uri != null) ctx.contentResolver.openOutputStream(uri)?.let { writeCsv(it) }
    }
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            // runCatching turns a failed read or parse into null. An unopenable stream also ends
            // as null, so both show the same failure message.
            val goods = runCatching {
                ctx.contentResolver.openInputStream(uri)?.use { readCsv(it) }
            }.getOrNull()
            if (goods == null) {
                messager?.invoke(UseMessageParams("解析失败，数据格式不正确或内容过密"))
            } else {
                // syncGoods receives the names of every known tag along with the parsed goods.
                goodsModel.syncGoods(goods, ticketsModel.fullTagList.value.map { it.name }) {
                    // After the sync, goods and tags are reloaded and the tickets model is reset,
                    // so the page shows the imported data.
                    messager?.invoke(UseMessageParams("同步商品成功"))
                    goodsModel.getGoodList()
                    ticketsModel.getTagList()
                    ticketsModel.reset()
                }
            }
        }
    }

    return UseGoodsCsvReturn(
        importCsvHandler = { importLauncher.launch("text/*") },
        exportCsvHandler = { exportLauncher.launch("goods.csv") }
    )
}
