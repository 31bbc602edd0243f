package com.example.comiexhibitionhelper.ui.components

/**
 * Selects SwipeRefreshBox's indicator: Anchor slides a refresh icon down from the top, Rolling
 * fills a progress ring.
 */
enum class SwipeRefreshType {
    Anchor,
    Rolling,
}
