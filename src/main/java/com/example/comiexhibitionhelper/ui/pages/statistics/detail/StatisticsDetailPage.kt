package com.example.comiexhibitionhelper.ui.pages.statistics.detail

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.State
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.BlueToothVM
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.service.getTicketTemplate
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams

suspend fun closeDrawer(drawerState: DrawerState) = drawerState.close()

/**
 * Opening suspends on the drawer; closing goes through the caller's callback.
 */
suspend fun toggleDrawer(drawerState: DrawerState, close: () -> Unit) {
    if (drawerState.isClosed) drawerState.open()
    else close()
}

fun printTicket(
    vm: BlueToothVM,
    context: AppUIContext,
    ticket: State<Ticket>,
    ticketGoodList: State<List<TicketGood>>
) {
    // The lambda reports a failed connection; printing runs only when a printer is returned, not
    // null.
    vm.connectPrinter {
        context.useMessage(UseMessageParams("连接打印机失败", type = SnackbarType.Error))
    }?.run {
        // Prints the current ticket and goods as read at the moment of the call.
        printFormattedText(getTicketTemplate(ticket.value, ticketGoodList.value))
    }
}
