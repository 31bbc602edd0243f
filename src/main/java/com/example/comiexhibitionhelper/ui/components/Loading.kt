/*
 * Shows a blocking progress spinner dialog while the shared loading list is non-empty. The list is
 * snapshot state, so GlobalLoading recomposes and shows or hides the dialog whenever entries are
 * added or removed anywhere.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * Acts as a count of pending work: the dialog stays up until every entry is removed, not just the
 * first.
 */
val loading : SnapshotStateList<Int> = mutableStateListOf()

@Composable
fun GlobalLoading() {
    if (loading.size > 0)
        // The no-op dismiss handler stops back presses and outside taps from closing it; only
        // emptying the list does.
        Dialog(onDismissRequest = {}) {
            Row(
                modifier = Modifier
                    .background(
                        color = MaterialTheme.colors.background,
                        shape = RoundedCornerShape(MaterialTheme.shapes.small.bottomEnd)
                    )
                    .padding(all = 35.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(30.dp),
                    strokeWidth = 3.dp
                )
            }
        }
}
