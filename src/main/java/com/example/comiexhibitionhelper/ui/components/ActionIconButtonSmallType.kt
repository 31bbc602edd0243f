/*
 * Button kinds. ActionIconButtonSmall reads color only for Warning and takes Primary from the
 * theme.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.ui.graphics.Color

enum class ActionIconButtonSmallType(val color: Color) {
    Primary(Color.Transparent),
    Warning(Color(255, 175, 12))
}
