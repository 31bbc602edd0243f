/*
 * Wraps the click handler that a QR scanner helper gives its caller.
 */
package com.example.comiexhibitionhelper.ui.components

data class UseQrScannerReturn(
    val onClick: () -> Unit
)
