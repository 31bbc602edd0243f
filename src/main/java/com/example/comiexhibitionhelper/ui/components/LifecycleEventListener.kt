/*
 * Forwards every lifecycle event of the composition's current lifecycle owner to a callback while
 * the caller stays composed, and logs each event's target state.
 */
package com.example.comiexhibitionhelper.ui.components

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun ComponentActivity.LifecycleEventListener(
    event: (lifecycleEvent: Lifecycle.Event) -> Unit
) {
    // Lets the observer call the newest lambda after recomposition without being removed and
    // re-added.
    val currentEvent by rememberUpdatedState(newValue = event)
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle

    // Keyed on the lifecycle, so a new owner swaps the observer; leaving composition runs
    // onDispose and removes it.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            currentEvent(event)
            Log.println(Log.INFO, "lifecircle", event.targetState.name)
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }
}
