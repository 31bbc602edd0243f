package com.example.comiexhibitionhelper.ui.pages.tickets

import com.example.comiexhibitionhelper.data.model.Tag

private class TagContentTypeAt(
    private val contentType: (Tag) -> Any?,
    private val items: List<Tag>
) : (Int) -> Any? {
    /**
     * Maps an index to the tag's content type, which may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
