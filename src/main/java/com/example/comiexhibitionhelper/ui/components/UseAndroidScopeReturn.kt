package com.example.comiexhibitionhelper.ui.components

import androidx.compose.runtime.MutableState

/**
 * What [useAndroidScope] hands back: the busy flag, true while the scope runs, and the trigger
 * that starts it (usable as an onClick).
 */
data class UseAndroidScopeReturn(
    val state: MutableState<Boolean>,
    val run: () -> Unit,
)
