package com.example.comiexhibitionhelper.data.model.room

/**
 * Partial update shape: only the setIds of the good with this id change.
 */
data class GoodOnlySetIds(
    val id: Int,
    val setIds: String?
)
