package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * The update dot's content: a RowScope receiver (Badge's content slot) that draws nothing, so the
 * badge stays a plain dot.
 */
val badgeContent: @Composable RowScope.() -> Unit = {  }
