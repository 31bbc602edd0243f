package com.example.comiexhibitionhelper.ui.pages.snapshot

/** 按索引取出列表项并交给 key 函数计算列表 key。 */
internal class SnapshotItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * The index must be within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
