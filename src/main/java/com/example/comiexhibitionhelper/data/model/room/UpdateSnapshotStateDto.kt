/*
 * Pairs a snapshot's string id with a state string for updating.
 */
package com.example.comiexhibitionhelper.data.model.room

data class UpdateSnapshotStateDto (
    val id: String,
    val state: String
)
