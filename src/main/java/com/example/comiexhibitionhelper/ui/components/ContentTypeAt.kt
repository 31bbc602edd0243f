/*
 * Turns a per-device content-type function into an index lookup over the captured device list.
 */
package com.example.comiexhibitionhelper.ui.components

import com.example.comiexhibitionhelper.service.SyncDevice

internal class ContentTypeAt(
    private val contentType: (SyncDevice) -> Any?,
    private val items: List<SyncDevice>
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
