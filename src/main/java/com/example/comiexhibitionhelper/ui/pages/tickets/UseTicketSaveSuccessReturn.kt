package com.example.comiexhibitionhelper.ui.pages.tickets

import androidx.compose.runtime.Composable
import com.example.comiexhibitionhelper.data.model.Ticket
import kotlinx.coroutines.Job

/**
 * Pairs the save callback with the dialog composable that a caller shows after saving.
 */
data class UseTicketSaveSuccessReturn(
    val saveSuccess: (Int, Ticket) -> Job,
    val TicketQrDialog: @Composable () -> Unit,
)
