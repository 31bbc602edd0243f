/*
 * Flips a shared DrawerState. Each call reads isClosed first, so what happens depends on the
 * drawer's state at that moment.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot

import androidx.compose.material3.DrawerState

/** 切换抽屉：关闭时打开，否则关闭。 */
internal class SnapshotDrawerToggle(
    private val drawerState: DrawerState
) {
    suspend fun execute() {
        if (drawerState.isClosed) {
            drawerState.open()
        } else {
            drawerState.close()
        }
    }
}
