package com.example.comiexhibitionhelper.ui.pages.tickets

object NullItemContentType : (Any?) -> Any? {
    /**
     * Always returns null, whatever item it is given.
     */
    override fun invoke(p1: Any?): Any? = null
}
