/*
 * Maps a list index to the key function's result for that device; keys are non-null.
 */
package com.example.comiexhibitionhelper.ui.components

import com.example.comiexhibitionhelper.service.SyncDevice

internal class ItemKeyAt(
    private val key: (SyncDevice) -> Any,
    private val items: List<SyncDevice>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
