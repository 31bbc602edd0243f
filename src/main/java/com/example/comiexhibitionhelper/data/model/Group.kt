/*
 * Serializable group record with a name and goods and tickets lists; the id defaults to null.
 */
package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

/**
 * Missing goods or tickets fields decode as empty lists, while an explicit null stays null.
 */
@Serializable
data class Group(
    val id: Int? = null,
    val name: String,
    val goods: List<Good>? = emptyList(),
    val tickets: List<Ticket>? = emptyList()
)
