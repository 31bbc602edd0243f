/*
 * Supplies the builder that NavHostController.navigate applies when it opens the snapshot detail
 * route.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot

import androidx.navigation.NavOptionsBuilder

/** 跳转快照详情页时的导航选项：单顶启动并恢复状态。 */
internal object SnapshotDetailNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        // Reuses the top back-stack entry instead of stacking a duplicate.
        options.launchSingleTop = true
        options.restoreState = true
    }
}
