package com.example.comiexhibitionhelper.ui.pages.tickets

import com.example.comiexhibitionhelper.data.model.Tag

private class TagKeyAt(
    private val key: (Tag) -> Any,
    private val items: List<Tag>
) : (Int) -> Any {
    /**
     * Maps a list index to the tag's key; index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
