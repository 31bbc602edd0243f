/*
 * Wraps the click handler that a QR selector helper returns to pages.
 */
package com.example.comiexhibitionhelper.ui.components

data class UseQrSelectorReturn(
    val onClick: () -> Unit,
)
