package com.example.comiexhibitionhelper.data.model.room

/**
 * Partial update shape: only the uuid of the good with this id changes.
 */
data class GoodOnlyUUID(
    val id: Int,
    val uuid: String?
)
