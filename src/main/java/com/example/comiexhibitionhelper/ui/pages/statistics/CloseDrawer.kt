package com.example.comiexhibitionhelper.ui.pages.statistics

import androidx.compose.material3.DrawerState

/**
 * Suspends until the drawer's close animation finishes or is cancelled.
 */
suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
