/*
 * Supplies a lazy-list content type for each index. Every index maps to null, so all snapshot rows
 * share one type.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot

import com.example.comiexhibitionhelper.data.model.TicketSnapshot

/** 列表项的 contentType：访问索引对应的项，始终返回 null。 */
internal class SnapshotItemContentType(
    private val items: List<TicketSnapshot>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
