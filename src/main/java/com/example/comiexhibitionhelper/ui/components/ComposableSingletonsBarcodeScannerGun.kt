package com.example.comiexhibitionhelper.ui.components

import androidx.compose.runtime.Composable

/**
 * Accepts a content slot but draws nothing, so passed content is never shown.
 */
val barcodeScannerGunContent: @Composable (@Composable () -> kotlin.Unit) -> Unit = {  }
