package com.example.comiexhibitionhelper.ui.components

import androidx.compose.runtime.Composable

/**
 * The scanner field's decoration: only the (transparent) inner text field itself.
 */
val barcodeScannerGunContent: @Composable (@Composable () -> Unit) -> Unit = { innerTextField -> innerTextField() }
