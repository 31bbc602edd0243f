package com.example.comiexhibitionhelper.ui.components

/**
 * One shared function object that ignores its argument and always returns null.
 */
object NullItemFunction : (Any?) -> Any?  {
    override fun invoke(item: Any?): Any? = null
}
