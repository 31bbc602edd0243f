package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

/**
 * The body sent to add or edit a good: tags by name, setIds as comma-separated good ids.
 */
@Serializable
data class GoodDto(
    val name: String,
    val price: Double,
    val remark: String?,
    val tags: List<String>,
    val stock: Int,
    val setIds: String? = null,
    val uuid: String? = null,
    val img: String? = null
)
