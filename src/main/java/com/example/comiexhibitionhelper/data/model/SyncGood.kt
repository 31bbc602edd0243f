package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

/**
 * A good as handed to another device (QR code or sync): tags by name, setIds with the sender's
 * good ids, uuid to recognise goods the receiver already has.
 */
@Serializable
data class SyncGood(
    val id: Int,
    val name: String,
    val price: Double,
    val stock: Int,
    val tags: List<String> = emptyList(),
    val setIds: String? = null,
    val remark: String? = null,
    val uuid: String? = null,
    val img: String? = null
)
