package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

/**
 * This entity is the bridge between snapshot and item.
 * @property snapshotId The id of the snapshot this item belongs to
 * @property goodId The id of the good, if any
 * @property name The good's name
 * @property number The number of this good
 * @property ticketSnapshot The snapshot of the ticket's field
 */
@Serializable
data class SnapshotItem(
    val id: Int?,
    val snapshotId: String,
    val name: String,
    val number:Int,
    val goodId: Int? = null,
    val uuid: String? = null,
    val ticketSnapshot: TicketSnapshot? = null,
)
