package com.example.comiexhibitionhelper.ui.pages.statistics

/**
 * Calling exportScvHandler opens the create-document picker for the CSV.
 */
data class UseScvReturn(val exportScvHandler: () -> Unit)
