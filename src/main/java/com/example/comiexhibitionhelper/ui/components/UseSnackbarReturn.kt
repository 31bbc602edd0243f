/*
 * Bundles a composable snackbar host with a message-posting function that returns a coroutine Job.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.runtime.Composable
import kotlinx.coroutines.Job

data class UseSnackbarReturn(
    val SnackBarHostWithDefault: @Composable () -> Unit,
    val useMessage: (UseMessageParams) -> Job
)
