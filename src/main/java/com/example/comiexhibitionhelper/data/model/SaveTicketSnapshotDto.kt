/*
 * Serializable snapshot record with a string id, creation time and state text, plus its
 * SnapshotItem list.
 */
package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SaveTicketSnapshotDto(
    val id: String,
    val createTime: String,
    val state: String,
    val list: List<SnapshotItem>
)
