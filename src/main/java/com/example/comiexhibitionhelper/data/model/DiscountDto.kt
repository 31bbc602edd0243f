package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

/**
 * The body sent to add or edit a discount. It carries no group: the server or the local groupId
 * supplies it.
 */
@Serializable
data class DiscountDto(
    val name: String,
    val type: Int,
    val conditionPrice: Double,
    val goodId: Int?,
    val goodNum: Int?,
    val reductionPrice: Double?,
    val isActive: Boolean,
    val remark: String?
)
