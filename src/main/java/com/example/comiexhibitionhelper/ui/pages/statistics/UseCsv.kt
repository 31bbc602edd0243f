/*
 * Exports the statistics tickets as a CSV file at a location the user picks. It reads the goods
 * list and the ticket list from two view models as Compose state. It returns a handler that opens
 * the system create-document picker. When a destination Uri comes back, the callback opens an
 * output stream and writes the whole table to it. The table has one header row, one row per
 * ticket, and a closing totals row.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.service.formatDate
import com.github.doyaaaaaken.kotlincsv.dsl.csvWriter
import java.io.OutputStream

@Composable
fun  useCsv(): UseCsvReturn{
    val ctx = LocalContext.current
    val statisticsModel = viewModel<Statistics>()
    val goodsModel = viewModel<GoodsModel>()
    val goodsList = goodsModel.goodList.collectAsState()
    val ticketList = statisticsModel.ticketList.collectAsState()
    // Columns: 5 fixed ticket fields, then one per good, then one per good for gifted items
    fun writeCsv(stream: OutputStream){
        // Each map links a good id to its column. With 3 goods, the good at list index 1 gets
        // plain column 6 and gifted column 3+1+5=9.
        val goodIndexMap = mutableMapOf<Int?, Int>()
        val discountIndexMap = mutableMapOf<Int?, Int>()
        val headers = mutableListOf("单号", "客单价", "满减金额", "创建时间", "备注");
        goodsList.value.forEachIndexed { index, good ->
            headers.add("${good.name} (${good.price})")
            goodIndexMap[good.id] = index+5
        }
        goodsList.value.forEachIndexed { index, good ->
            headers.add("${good.name} [满赠]")
            discountIndexMap[good.id] = goodsList.value.size+index+5
        }
        val goodsCsvList = mutableListOf<List<String>>()
        goodsCsvList.add(headers)
        ticketList.value.forEach { ticket ->
            val ticketStrList = MutableList<String>(headers.size){index ->  if(index > 4) "0" else ""}
            ticketStrList[0] = ticket.id.toString()
            ticketStrList[1] = ticket.total.toString()
            ticketStrList[2] = ticket.reductionPrice?.toString() ?: "0"
            ticketStrList[3] = formatDate(ticket.createTime)
            ticketStrList[4] = ticket.remark.toString()
            ticket.ticketGoods.forEach {
                val target = goodIndexMap[it.good.id]
                // A ticket line whose good has no column, because it is not in the current goods
                // list, is skipped.
                if(target!=null)ticketStrList[target] = it.number.toString()
            }
            ticket.discountTicketGoods?.forEach {
                val target = discountIndexMap[it.goodId]
                if(target!=null)ticketStrList[target] = it.number.toString()
            }
            goodsCsvList.add(ticketStrList)
        }
        
        // In the totals row, index 0 is a label, indexes 1 and 2 sum ticket totals and reductions,
        // and indexes 3 and 4 stay empty. Every later column sums its good's quantities over all
        // tickets.
        val extra = headers.mapIndexed { index, _  ->
        when(index){
            0 -> "总计"
            1 -> {
                var total = 0.0
                ticketList.value.forEach { total += it.total }
                total.toString()
            }
            2 -> {
                var discount = 0.0
                ticketList.value.forEach { discount += it.reductionPrice ?: 0.0 }
                discount.toString()
            }
            else -> {
                if(index < 5) ""
                else {
                    val goodId = goodsList.value.getOrNull(index-5)?.id
                    // The map check confirms this index belongs to the plain block. For a gifted
                    // column, index-5 is past the list end, so getOrNull yields null.
                    if(goodId != null && goodIndexMap.get(goodId)==index){
                        var count = 0
                        ticketList.value.forEach { ticket ->
                            ticket.ticketGoods.forEach {
                                if(it.goodId==goodId)count += it.number
                            }
                        }
                        count.toString()
                    }else{
                        // Subtracting size+5 turns a gifted column back into a list index. With 3
                        // goods, column 9 gives index 1.
                        val discountGoodId = goodsList.value.getOrNull(index-goodsList.value.size-5)?.id
                        if(discountGoodId != null && discountIndexMap.get(discountGoodId)==index){
                            var count = 0
                            ticketList.value.forEach { ticket ->
                                ticket.discountTicketGoods?.forEach{
                                    if(it.goodId==discountGoodId)count += it.number
                                }
                            }
                            count.toString()
                        }else {
                            "0"
                        }
                    }
                }
            }
        }
    }
    goodsCsvList.add(extra)
    csvWriter().writeAll(goodsCsvList, stream)
    }

    val contract = ActivityResultContracts.CreateDocument("text/comma-separated-values")
    // A null Uri means the picker was dismissed without choosing a file, so nothing is written.
    val cb : (Uri?) -> Unit = {
        uri ->
        if(uri != null){
            // If the resolver returns no stream, the export is silently skipped.
            ctx.contentResolver.openOutputStream(uri)?.let {
                    stream ->
                writeCsv(stream)
            }
        }
    }
    val csvLauncher = rememberLauncherForActivityResult(contract, cb)
    fun exportCsvHandler(){
        // The argument is the file name suggested in the picker.
        csvLauncher.launch("tickets")
    }

    // writeCsv reads the state values only when it runs, so the file reflects the lists as they
    // are when the picker returns.
    return UseCsvReturn(::exportCsvHandler)
}
