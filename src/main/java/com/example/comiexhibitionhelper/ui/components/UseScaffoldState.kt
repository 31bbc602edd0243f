/*
 * Pairs a page's snackbar host with the coroutine scope that launches messages on it.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

data class UseScaffoldState (
    val hostState : SnackbarHostState,
    val pageScope : CoroutineScope
)
