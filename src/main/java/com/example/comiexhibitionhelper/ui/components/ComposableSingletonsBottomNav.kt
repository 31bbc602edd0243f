package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * RowScope receiver that draws nothing, so the badge slot stays empty.
 */
val badgeContent: @Composable (RowScope.() -> kotlin.Unit) = {  }
