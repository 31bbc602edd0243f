/*
 * Wraps content in a pull-to-refresh container that hands gesture handling to a PullRefreshConnect
 * attached through nestedScroll. The connection reports the drag offset and the start of loading
 * back through two setter lambdas. Those two remembered states drive spring animations for an
 * indicator position and a progress fraction, plus an endless rotation used while loading. Anchor
 * draws a refresh icon that slides down from the top, while Rolling draws a centered circular
 * indicator; loading ends only when the caller invokes the callback given to onRefresh.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import com.drake.net.utils.scope
import kotlinx.coroutines.delay

@Composable
fun SwipeRefreshBox(
    onRefresh: (unload: () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
    fraction: Float = 1f,
    type: SwipeRefreshType = SwipeRefreshType.Anchor,
    content: @Composable BoxScope.() -> Unit
) {
    // True from the moment the connection calls setLoading(true) until the unload callback resets
    // it; every animation and both overlays read it.
    val isRefreshing = remember { mutableStateOf(false) }
    // Latest drag distance, written by the connection through setOffsetTemp; it is the resting
    // target of both spring animations when not loading.
    val anchorRefreshOffset = remember { mutableFloatStateOf(0f) }

    // When refreshing starts, the caller gets a callback to run when loading ends. It clears the
    // flag 300 ms later, so the indicator stays visible briefly after a fast load.
    LaunchedEffect(isRefreshing.value) {
        if (isRefreshing.value) {
            onRefresh {
                // The delay and reset run in their own scope coroutine, so the callback still
                // works when called after the effect block has returned.
                scope {
                    delay(300) // 延迟300ms
                    isRefreshing.value = false
                }
            }
        }
    }

    // Follows the drag offset and springs to 700 while loading; in Anchor mode it positions the
    // icon, and in Rolling mode any value above 0 keeps the indicator shown.
    val anchorMove by animateFloatAsState(
        targetValue = if (isRefreshing.value) 700f else anchorRefreshOffset.floatValue,
        animationSpec = spring(),
        label = "anchorMove"
    )
    // Maps the offset to an arc fraction, e.g. 500 gives 0.5 and 1000 fills the circle; while
    // loading the target drops to 0 using the progress spec instead of a spring.
    val progressMove by animateFloatAsState(
        targetValue = if (isRefreshing.value) 0f else anchorRefreshOffset.floatValue * 0.001f,
        animationSpec = if (!isRefreshing.value) spring() else ProgressIndicatorDefaults.ProgressAnimationSpec,
        label = "progress"
    )

    val infiniteTransition = rememberInfiniteTransition(label = "swipeRefreshRotateX")
    // Rolling makes two counter-clockwise turns in 500 ms at an even pace; Anchor makes two
    // clockwise turns in 1000 ms, the first in 250 ms and the second over 750 ms, then restarts
    // from 0.
    val loadingRotateX = infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = if (type == SwipeRefreshType.Rolling) -720f else 720f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                durationMillis = if (type == SwipeRefreshType.Rolling) 500 else 1000
                if (type == SwipeRefreshType.Rolling) -360f at 250 else 360f at 250
            },
            repeatMode = RepeatMode.Restart

        ),
        label = "iconRotate"
    )

    // The connection is rebuilt on each recomposition with the current offset and loading flag,
    // and changes state only through the two lambdas.
    Box(modifier = Modifier.nestedScroll(PullRefreshConnect(
        anchorRefreshOffset.floatValue, isRefreshing.value, type = type,
        setLoading = {
            isRefreshing.value = it
        },
        setOffsetTemp = {
            anchorRefreshOffset.floatValue = it
        }
    ))) {
        content()

        AnimatedVisibility(
            visible = isRefreshing.value,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // Translucent dark layer shown over the content while loading; the caller's modifier
            // is applied here, and the layer spans the fraction share of the width.
            Box(
                modifier = modifier
                    .fillMaxWidth(fraction)
                    .fillMaxHeight()
                    .background(Color(0, 0, 0, 30))
            )
        }

        // Visibility is keyed on the animated value, so the indicator stays until the spring has
        // fully returned to 0.
        AnimatedVisibility(
            visible = type == SwipeRefreshType.Rolling && anchorMove > 0f,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    progress = { progressMove },
                    modifier = Modifier
                        .size(80.dp)
                        .rotate(if (isRefreshing.value) loadingRotateX.value else 0f),
                )
            }
        }

        // The icon row spans the same fraction of width as the overlay, so the icon is centered
        // over that share.
        if (type == SwipeRefreshType.Anchor) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(fraction),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                Surface(
                    modifier = Modifier
                        .graphicsLayer {
                            // Offset 0 puts the icon 200 px above its slot, offset 400 brings it
                            // to 0, and loading (700) rests it 150 px down.
                            translationY = -200f + anchorMove * 0.5f
                        }
                        .clip(CircleShape),
                    color = MaterialTheme.colorScheme.primary,
                ) {
                    // Spins only while loading; otherwise it stays upright.
                    Icon(
                        imageVector = Icons.Filled.Refresh,
                        contentDescription = null,
                        modifier = Modifier.rotate(if (isRefreshing.value) loadingRotateX.value else 0f),
                        tint = Color.White
                    )
                }
            }
        }
    }
}
