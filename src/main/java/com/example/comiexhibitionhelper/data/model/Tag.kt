/*
 * Serializable tag holding a name, an optional id and its goods.
 */
package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing id becomes null and missing goods an empty list.
 */
@Serializable
data class Tag(
    val name: String,
    val id: Int? = null,
    val goods: List<Good> = emptyList()
)
