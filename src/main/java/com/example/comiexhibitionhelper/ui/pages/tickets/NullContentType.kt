package com.example.comiexhibitionhelper.ui.pages.tickets

/**
 * Content-type lambda that ignores the item and always yields null.
 */
private object NullContentType : (Any) -> Nothing? { override fun invoke(value: Any): Nothing? = null }
