/*
 * Draws a 20 dp icon with a label 6 dp to its right, emitted without a Row of its own so the
 * caller's layout arranges both.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
fun IconButtonContent(text: String, icon: ImageVector) {
    Icon(
        icon,
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
    Text(text, modifier = Modifier.padding(start = 6.dp))
}
