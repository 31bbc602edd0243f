/*
 * Wraps a shared DrawerState so a coroutine can close it. The close call suspends until its
 * animation ends.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot

import androidx.compose.material3.DrawerState

/** 关闭抽屉。 */
internal class SnapshotDrawerClose(
    private val drawerState: DrawerState
) {
    suspend fun execute() {
        drawerState.close()
    }
}
