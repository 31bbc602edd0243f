/*
 * Draws an icon on a circular background whose fill is colorBefore; the caller's modifier is
 * applied to the icon only, never to the surrounding box.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * With the defaults, the circle measures 11dp of icon plus 3dp padding on each side, so 17dp
 * across.
 */
@Composable
fun RoundIcon(
    icon: ImageVector,
    modifier: Modifier? = Modifier,
    colorBefore: Color = Color.Transparent,
    tint: Color = Color.White,
    size: Dp = 11.dp,
    padding: Dp = 3.dp
) {
    // The circle clip comes before background so the fill stays round, and padding comes after it
    // so the padded ring is filled too.
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(colorBefore)
            .padding(padding),
        contentAlignment = Alignment.TopStart,
    ) {
        // A null modifier falls back to a plain Modifier, so size still applies.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = (modifier ?: Modifier)
                .size(size),
            tint = tint
        )
    }
}
