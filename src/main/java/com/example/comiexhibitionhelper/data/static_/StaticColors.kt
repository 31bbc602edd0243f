/*
 * Fixed Compose colors for price highlights and status messages, each built from red, green and
 * blue values 0–255 at full opacity.
 */
package com.example.comiexhibitionhelper.data.static_

import androidx.compose.ui.graphics.Color

enum class StaticColors(val value: Color) {
    PriceHighlight(
        Color(253, 176, 53)
    ),
    Highlight(
        Color(203, 150, 101)
    ),
    Error(
        Color(250, 81, 81)
    ),
    Warning(
        Color(255, 184, 15)
    ),
    Success(
        Color(41, 199, 51)
    )
}
