/*
 * Content-type function that gives every device the same null type.
 */
package com.example.comiexhibitionhelper.ui.components

import com.example.comiexhibitionhelper.service.SyncDevice

internal object NullContentType : (SyncDevice) -> Any? {
    override fun invoke(device: SyncDevice): Any? = null
}
