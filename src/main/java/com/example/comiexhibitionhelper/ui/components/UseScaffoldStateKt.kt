/*
 * Builds a page's scaffold state. remember keeps one SnackbarHostState across recompositions. The
 * remembered scope is cancelled when the composable leaves composition, which also ends any
 * pending message jobs.
 */
@file:JvmName("UseScaffoldStateKt")

package com.example.comiexhibitionhelper.ui.components

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

@Composable
fun useScaffoldState(): UseScaffoldState {
    val hostState = remember { SnackbarHostState() }
    val pageScope = rememberCoroutineScope()
    return UseScaffoldState(hostState, pageScope)
}
