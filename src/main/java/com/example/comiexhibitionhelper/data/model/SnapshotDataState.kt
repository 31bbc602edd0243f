/*
 * Serializable record pairing an id with a state and type string.
 */
package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotDataState(
    val id: String,
    val state: String,
    val type: String
)
