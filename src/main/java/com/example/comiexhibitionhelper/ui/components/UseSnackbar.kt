/*
 * Gives a screen a snackbar host and a useMessage lambda that share remembered Compose state:
 * width, bottom padding, type and the render, action and dismiss lambdas. Calling useMessage first
 * writes its params into that state, then launches showSnackbar on the scope from
 * useScaffoldState. The host reads the same state each time it draws a snackbar, so messages
 * appear only where the returned host is composed.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.data.static_.StaticColors
import com.example.comiexhibitionhelper.service.smartTheme
import kotlinx.coroutines.launch

/**
 * [useSnackbar] builds a snackbar host and a function that shows a message in it.
 * @return [UseSnackbarReturn]
 */
@Composable
fun useSnackbar(): UseSnackbarReturn {
  // The scope is used to launch the suspending showSnackbar, so useMessage can be called from
  // ordinary non-suspending click handlers.
  val (snackbarHostState, scope) = useScaffoldState()

  // 默认值
  var render by remember { mutableStateOf<@Composable (SnackbarData) -> Unit>({ Text(text = it.visuals.message) }) }
  // Kept as State objects and read through value inside the host, so writes from useMessage
  // recompose the host; 250.dp, 20.dp and Success apply until the first call.
  val width = remember { mutableStateOf(250.dp) }
  val bottomPadding = remember { mutableStateOf(20.dp) }
  val type = remember { mutableStateOf(SnackbarType.Success) }
  // action, dismissAction and render are remembered, so a message's action survives recompositions.
  var action by remember { mutableStateOf<(@Composable (SnackbarHostState) -> Unit)?>(null) }
  var dismissAction by remember { mutableStateOf<(@Composable (SnackbarHostState) -> Unit)?>(null) }

  @Composable
  fun content(data: SnackbarData) {
    render(data)
  }

  // Width, padding and type are always overwritten, but render, action and dismissAction change
  // only when the param is non-null; a call with action null after one with an action still shows
  // the earlier action.
  val useMessage = { params: UseMessageParams ->
    width.value = params.width
    bottomPadding.value = params.bottomPadding
    type.value = params.type
    params.render?.let { render = it }
    params.action?.let { action = it }
    params.dismissAction?.let { dismissAction = it }
    scope.launch {
      // showSnackbar suspends until the message is dismissed or times out, and later calls wait
      // behind it, while the state above is already updated for the snackbar now showing.
      snackbarHostState.showSnackbar(
        message = params.text,
        actionLabel = params.actionLabel,
        withDismissAction = params.withDismissAction,
        duration = params.duration
      )
    }
  }

  // The host lambda is meant for a scaffold's snackbar slot and useMessage for any event handler
  // in the same screen.
  return UseSnackbarReturn(
    SnackBarHostWithDefault = {
      SnackbarHost(
        hostState = snackbarHostState,
        modifier = Modifier.padding(bottom = bottomPadding.value),
        snackbar = {
          Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Actions get snackbarHostState so the supplied composable can reach the current
            // snackbar; either action present moves actions onto a new line.
            Snackbar(
              modifier = Modifier.width(width.value),
              action = if (action != null) { { action?.invoke(snackbarHostState) } } else null,
              dismissAction = if (dismissAction != null) { { dismissAction?.invoke(snackbarHostState) } } else null,
              actionOnNewLine = action != null || dismissAction != null,
              shape = RoundedCornerShape(6.dp),
              containerColor = smartTheme(MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.inverseSurface)
            ) {
              Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
              ) {
                // Icon and tint come from the latest type set by useMessage, so a message already
                // showing changes look if another call changes the type.
                val icon = when (type.value) {
                  SnackbarType.Success -> Icons.Default.Check
                  SnackbarType.Error -> Icons.Filled.Error
                  SnackbarType.Warning -> Icons.Filled.Warning
                  SnackbarType.Info -> Icons.Filled.Info
                }
                val color = when (type.value) {
                  SnackbarType.Success -> Color.Green
                  SnackbarType.Error -> StaticColors.Error.value
                  SnackbarType.Warning -> StaticColors.Warning.value
                  SnackbarType.Info -> StaticColors.Highlight.value
                }
                val iconDesc = ""

                Icon(icon, contentDescription = iconDesc, tint = color)

                // Spacers with end padding leave a 10.dp gap on each side of the message text.
                Spacer(modifier = Modifier.padding(end = 10.dp))

                // it is the SnackbarData of the message currently shown by the host.
                content(it)

                Spacer(modifier = Modifier.padding(end = 10.dp))
              }
            }
          }
        }
      )
    },
    useMessage = useMessage
  )
}
