package com.example.comiexhibitionhelper.ui.pages.goods

// Modal navigation routes enum
enum class ModalRoutes(val value: String) {
    /**
     * The value string is the route name, not the enum name.
     */
    Form("form"),
    Tags("tags")
}
