package com.example.comiexhibitionhelper.ui.pages.statistics

/**
 * Calling exportCsvHandler opens the create-document picker for the CSV.
 */
data class UseCsvReturn(val exportCsvHandler: () -> Unit)
