/*
 * Immutable serializable record of a snapshot's id, state, creation time and items.
 */
package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TicketSnapshot(
    val id: String,
    val state: String,
    val createTime: String,
    val list: List<SnapshotItem>
)
