/*
 * Wraps a list item in vertical spacers so the list has even 10 dp gaps, including above the first
 * item and below the last.
 */
package com.example.comiexhibitionhelper.ui.components

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@SuppressLint("UnusedContentLambdaTargetStateParameter")
@Composable
fun LazyColumnSpacers(
    index: Int,
    content: @Composable () -> Unit
) {
    // Only index 0 gets top space, so the gap between items is 10 dp, not 20: item 1 adds 0 above,
    // after item 0's 10 below.
    Spacer(modifier = Modifier.height(if (index == 0) 10.dp else 0.dp))
    content()
    Spacer(modifier = Modifier.height(10.dp))
}
