/*
 * Tracks whether work started through an AndroidScope is still running: calling the returned
 * function sets a remembered flag to true and runs fn.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.drake.net.scope.AndroidScope

@Composable
fun useAndroidScope(fn:  () -> AndroidScope?): UseAndroidScopeReturn {
    val state = remember {mutableStateOf(false)}

    val function: () -> Unit = remember(fn) {
        {
            state.value = true
            fn()?.finally {
                state.value = false
            } ?: run {
                state.value = false
                null
            }
        }
    }
    return UseAndroidScopeReturn(state, function)
}
