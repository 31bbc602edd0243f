/*
 * Wraps an item so that a leftward horizontal drag uncovers a red delete strip at its right edge
 * and, past a threshold, removes the item. Drag deltas grow the width state, an animation follows
 * that width, and the animation's finish listener either snaps the strip back or commits.
 * Committing hides the item through a visibility transition, and onDelete runs only once that hide
 * has finished. The content can start the same hide-then-delete path through the close lambda it
 * receives.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun SwipeToX(
    onDelete: () -> Unit = {},
    content: @Composable BoxScope.(close: () -> Unit) -> Unit
) {
    // Strip width in dp units. Only leftward drags grow it, and it is reset to zero when the
    // animation settles below 60 dp.
    var width by remember { mutableFloatStateOf(0f) }
    // Visibility of the whole item. It starts visible, and setting its target to false is the only
    // route to deletion.
    val state = remember { MutableTransitionState(true) }
    var readyToTriggerAction by remember { mutableStateOf(false) }
    val widthCallback: (Float) -> Float = remember {
        { delta: Float ->
            // Swiping left grows the delete area until it passes its limit
            if (delta < 0 && width < 100f) {
                // Delta is negative here, so the width grows by a sixth of the drag: a 120 px
                // leftward drag adds 20.
                width -= delta / 6
            } else if (delta < 0) {
                readyToTriggerAction = true
            }
            // Reports none of the delta as consumed.
            0f
        }
    }
    val scrollState = rememberScrollableState(widthCallback)
    val animatedWidth by animateDpAsState(
        if (!readyToTriggerAction) width.dp else 60.dp,
        label = "swipeToXWidth",
        finishedListener = remember(state) {
            { newWidth ->
                when {
                    // A strip that settles short of 60 dp snaps back to zero width.
                    newWidth < 60.dp -> width = 0f
                    // Reaching exactly 60 dp, the committed width, starts the hide animation.
                    newWidth == 60.dp -> state.targetState = false
                    else -> {
                        // Settling wider than 60 dp commits: the target becomes 60 dp, and
                        // finishing there hides the item.
                        readyToTriggerAction = true
                    }
                }
            }
        }
    )
    // Once the hide animation has finished, the item is deleted
    if (!state.currentState && !state.targetState) {
        // This runs once, after the composition in which both the current and target visibility
        // became false, not again on each later recomposition.
        LaunchedEffect(Unit) {
            onDelete()
        }
    }
    val closeAction = remember(state) {
        {
            state.targetState = false
        }
    }
    AnimatedVisibility(visibleState = state) {
        // Minimum intrinsic height lets the strip's fillMaxHeight match the content's height.
        Box(modifier = Modifier
            .height(IntrinsicSize.Min)
            .scrollable(
                scrollState,
                Orientation.Horizontal
            )
        ) {
            content(closeAction)

            // Drawn after the content, so the strip overlays the content's right end.
            Row(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(animatedWidth)
                    .clip(RoundedCornerShape(4.dp))
                    .align(Alignment.CenterEnd)
                    .background(Color.Red),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.DeleteSweep,
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                    tint = Color.White
                )
            }
        }
    }
}
