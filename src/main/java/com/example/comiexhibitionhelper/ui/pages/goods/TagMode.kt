package com.example.comiexhibitionhelper.ui.pages.goods

// The tag picker's modes: Normal selects tags, Delete shows the delete mark on tags without goods.
enum class TagMode(val value: String) {
    /**
     * Each mode's value is its name in lower case, held as a string.
     */
    Normal("normal"),
    Delete("delete")
}
