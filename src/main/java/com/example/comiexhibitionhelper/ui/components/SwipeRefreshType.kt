package com.example.comiexhibitionhelper.ui.components

/**
 * Selects a swipe-refresh indicator style; the values are named only here.
 */
enum class SwipeRefreshType {
    Anchor,
    Rolling,
}
