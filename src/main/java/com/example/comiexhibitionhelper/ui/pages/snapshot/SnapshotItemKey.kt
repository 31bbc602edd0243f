/*
 * Adapts a key function that takes an index and a snapshot into the index-only key lambda a lazy
 * list expects.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot

import com.example.comiexhibitionhelper.data.model.TicketSnapshot

/** 按索引取出列表项并交给 key 函数计算列表 key。 */
internal class SnapshotItemKey(
    private val key: (Int, TicketSnapshot) -> Any,
    private val items: List<TicketSnapshot>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
