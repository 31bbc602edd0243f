package com.example.comiexhibitionhelper.ui.pages.bluetooth

/**
 * Maps any item to null.
 */
object DefaultItemContentType : (Any?) -> Any? {
    /**
     * Every item, including null, maps to null whatever its type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
