/*
 * Pairs a ticket's integer id with a new total held as Double.
 */
package com.example.comiexhibitionhelper.data.model.room

data class UpdateTicketTotalDto(
    val id: Int,
    val total: Double
)
