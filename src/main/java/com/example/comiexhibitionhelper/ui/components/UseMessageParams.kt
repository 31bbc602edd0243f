/*
 * Holds the options for one snackbar message, with defaults, and names the function type that
 * takes them and returns the Job showing the message.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job

/**
 * With no actionLabel the duration is Short; with one it is Indefinite, so the message stays until
 * acted on. The three composable slots stay null unless overridden.
 */
data class UseMessageParams(
    val text: String,
    val width: Dp = 250.dp,
    val actionLabel: String? = null,
    val type: SnackbarType = SnackbarType.Success,
    val withDismissAction: Boolean = false,
    val duration: SnackbarDuration = if (actionLabel == null) SnackbarDuration.Short else SnackbarDuration.Indefinite,
    val render: (@Composable (SnackbarData) -> Unit)? = null,
    val action: (@Composable (hostState: SnackbarHostState) -> Unit)? = null,
    val dismissAction: (@Composable (hostState: SnackbarHostState) -> Unit)? = null,
    val bottomPadding: Dp = 20.dp,
)

/** The function that shows a message: what useSnackbar returns and what pages pass around. */
typealias UseMessageFunc = (UseMessageParams) -> Job
