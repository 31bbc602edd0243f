/*
 * Serializable snapshot: id, creation time, string-array rows, nullable state.
 */
package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotData(
    val id: String,
    val createTime: String,
    val list: List<Array<String>>,
    val state: String?
)
