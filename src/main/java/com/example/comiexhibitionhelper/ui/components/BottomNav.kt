/*
 * Draws the app's bottom bar of five tab buttons, each pairing an icon with a text label and
 * leading to one Routes destination. BottomNav reads the current route from the
 * NavHostController's back stack and passes each NavButton a flag saying whether its route is the
 * one on screen. NavButton draws that flag as filled or grey colours, and its click moves to its
 * route while keeping one saved state per tab. The settings button also watches SettingsVM's
 * newVersion flag to show a badge.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPasteSearch
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PostAdd
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.ShoppingBasket
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.example.comiexhibitionhelper.data.model.SettingsVM
import com.example.comiexhibitionhelper.data.static_.Routes

@Composable
fun NavButton(
    navController: NavHostController,
    name: String,
    route: Routes,
    selected: Boolean,
    icon: ImageVector
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so every button
    // reads one shared SettingsVM, and collectAsState recomposes the badge each time newVersion
    // emits.
    val settingsVM: SettingsVM = viewModel()
    val newVersion = settingsVM.newVersion.collectAsState()

    Column(
        modifier = Modifier.fillMaxHeight(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        BadgedBox(
            badge = {
                // Settings shows a dot when a newer version is available
                if (route == Routes.Settings && newVersion.value)
                    Badge(
                        Modifier
                            .size(10.dp)
                            .offset(x = (-10).dp, y = 12.dp),
                        content = badgeContent
                    )
            }
        ) {
            IconButton(
                onClick = {
                    navController.navigate(route.value) {
                        // Popping back to the graph's start destination before each move keeps the
                        // back stack at the start plus at most one tab. saveState keeps the popped
                        // tab's screen state.
                        popUpTo(navController.graph.findStartDestination().id) {
                            saveState = true
                        }
                        // Tapping the tab already shown does not push a second copy of the same
                        // destination.
                        launchSingleTop = true
                        // Restores the state that saveState kept when this tab was last left, so
                        // switching tabs returns to where the user was.
                        restoreState = true
                    }
                },
                colors = IconButtonDefaults.iconButtonColors(
                    containerColor = if (selected) MaterialTheme.colorScheme.primary
                    else Color.LightGray,
                    contentColor = if (selected) Color.White
                    else Color.Black
                )
            ) {
                // The icon has no content description; the Text below is the button's only label.
                Icon(icon, null)
            }
        }
        // 3.em is three times the inherited font size, so the label scales with the surrounding
        // text style.
        Text(
            text = name,
            fontSize = 3.em
        )
    }
}

@Composable
fun BottomNav(navController: NavHostController) {
    // The back-stack entry is observed as state, so the bar recomposes after every navigation.
    // Before any entry exists, route is null and no button is selected.
    val currentRoute by navController.currentBackStackEntryAsState()
    val route = currentRoute?.destination?.route

    // The lambda is rebuilt only when route changes. For example, if route equals
    // Routes.Goods.value, only the goods button is selected and drawn in the primary colour.
    val selected = remember(route) {
        { r: Routes -> route == r.value }
    }

    BottomAppBar {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The buttons appear left to right in this order, spread evenly by SpaceBetween.
            NavButton(navController, "新单据", Routes.Tickets, selected(Routes.Tickets), Icons.Outlined.PostAdd )
            NavButton(navController, "对账", Routes.Statistics, selected(Routes.Statistics), Icons.Outlined.ContentPasteSearch)
            NavButton(navController, "快照", Routes.Snapshot, selected(Routes.Snapshot), Icons.Outlined.PhotoCamera)
            NavButton(navController, "商品", Routes.Goods, selected(Routes.Goods), Icons.Outlined.ShoppingBasket)
            NavButton(navController, "设置", Routes.Settings, selected(Routes.Settings), Icons.Outlined.Settings)
        }
    }
}
