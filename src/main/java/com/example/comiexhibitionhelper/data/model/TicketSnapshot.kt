package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

/**
 * Serializable so kotlinx.serialization can encode and decode it; every field is non-null.
 */
@Serializable
data class TicketSnapshot(
    val id: String,
    val state: String,
    val createTime: String,
    val list: List<SnapshotItem>
)
