/*
 * Renders a button whose click starts work returned as an AndroidScope, then shows a spinner and
 * disables itself until that scope's finally block runs. That block clears the loading flag and
 * calls onFinished. The label is optionally prefixed by an icon.
 */
package com.example.comiexhibitionhelper.ui.components

import android.annotation.SuppressLint
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.drake.net.scope.AndroidScope

@SuppressLint("CoroutineCreationDuringComposition")
@Composable
fun LoadingButton(
    text: String,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    onFinished: () -> Unit = {},
    onClick: () -> AndroidScope
) {
    // Plain remember, so the flag resets to false if the button leaves composition.
    val isLoading = remember { mutableStateOf(false) }
    // Puts 6 dp between the spinner and the label only while the spinner is shown.
    val padding = if (isLoading.value) 6.dp else 0.dp
    // Shows the loading state until the scope returned by onClick completes
    val clickWithLoading: () -> Unit = remember(onFinished, onClick) {
        {
            isLoading.value = true
            // The finally block is what ends the loading state, so onFinished fires after the
            // scope ends rather than at the click.
            onClick().finally {
                isLoading.value = false
                onFinished()
            }
        }
    }
    // Disabling while loading stops a second click from launching a second scope.
    val isEnabled = enabled && !isLoading.value

    Button(
        onClick = clickWithLoading,
        enabled = isEnabled,
        shape = RoundedCornerShape(4.dp)
    ) {
        AnimatedVisibility(visible = isLoading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
        }
        if (icon != null) {
            // With an icon, the spacer shifts the icon and text together; without one, the padding
            // goes on the text itself.
            Spacer(Modifier.padding(start = padding))
            IconButtonContent(text, icon)
        } else {
            Text(text, modifier = Modifier.padding(start = padding))
        }
    }
}
