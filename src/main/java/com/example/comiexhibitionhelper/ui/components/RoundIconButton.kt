/*
 * Draws a small round filled button that shows only an icon, using the theme's primary color
 * unless the caller passes another.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
fun RoundIconButton(
    imageVector: ImageVector,
    color: Color = MaterialTheme.colorScheme.primary,
    onClick: () -> Unit
) {
    // Content padding is zeroed because the button's default padding would leave little room for
    // the icon inside the 36dp circle.
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(containerColor = color),
        shape = CircleShape,
        contentPadding = PaddingValues(0.dp),
        modifier = Modifier.size(36.dp) // 可调整大小
    ) {
        // With a null content description, screen readers give this icon no label.
        Icon(imageVector = imageVector, contentDescription = null)
    }
}
