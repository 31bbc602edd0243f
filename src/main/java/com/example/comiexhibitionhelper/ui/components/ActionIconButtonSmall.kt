/*
 * Compact Material 3 button that shows an icon, or a spinner while loading, followed by optional
 * text. The type only picks the default container color, so any colors argument passed in replaces
 * that choice entirely.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * 带图标的按钮，可设置颜色
 */
@Composable
fun ActionIconButtonSmall(
    modifier: Modifier = Modifier,
    text: String? = null,
    icon: ImageVector,

    loading: Boolean = false,
    enabled: Boolean = true,
    type: ActionIconButtonSmallType = ActionIconButtonSmallType.Primary,

    colors: ButtonColors = ButtonDefaults.buttonColors(
        containerColor = when (type) {
            // Primary ignores its enum color, which is transparent, and uses the theme's primary
            // color instead.
            ActionIconButtonSmallType.Primary -> MaterialTheme.colorScheme.primary
            ActionIconButtonSmallType.Warning -> ActionIconButtonSmallType.Warning.color
        }
    ),
    shape: Shape = ButtonDefaults.shape,

    onClick: () -> Unit = {},
) {
    // The fixed 30dp height minus 3dp vertical content padding on each side leaves 24dp, enough
    // for the 20dp icon or the 16dp spinner.
    Button(
        onClick = onClick,
        modifier = modifier
            .height(30.dp)
            .padding(end = 12.dp),
        enabled = enabled,
        shape = shape,
        colors = colors,
        contentPadding = PaddingValues(vertical = 3.dp, horizontal = 12.dp),
    ) {
        // Animates between spinner and icon whenever loading flips.
        Crossfade(loading, label = "actionIconButtonLoading") { showLoading ->
            if (showLoading) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(16.dp),
                    strokeWidth = 1.5.dp,
                )
            } else {
                // The end padding sits inside the 20dp size, so next to text the icon draws in
                // 16dp. An empty string counts as no text here but still renders an empty Text
                // below.
                Icon(
                    imageVector = icon,
                    modifier = Modifier
                        .size(20.dp)
                        .padding(end = if (text.isNullOrEmpty()) 0.dp else 4.dp),
                    contentDescription = null,
                )
            }
        }
        // The spinner has no end padding of its own, so this 6dp spacer provides the gap before
        // the text while loading.
        if (loading) Spacer(modifier = Modifier.padding(end = 6.dp))
        if (text != null) Text(text)
    }
}
