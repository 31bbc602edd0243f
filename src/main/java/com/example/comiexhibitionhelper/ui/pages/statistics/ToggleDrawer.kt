package com.example.comiexhibitionhelper.ui.pages.statistics

import androidx.compose.material3.DrawerState

suspend fun toggleDrawer(drawerState: DrawerState) {
    // Any state other than closed, including open, closes the drawer.
    if (drawerState.isClosed) {
        drawerState.open()
    } else {
        drawerState.close()
    }
}
