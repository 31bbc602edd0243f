/*
 * Serializable flat record of a good's id, quantity and price, holding no nested objects.
 */
package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TicketGoodDto(
    val goodId: Int,
    val number: Int,
    val price: Double
)
