/*
 * Pairs a ticket good's integer id with a new number value.
 */
package com.example.comiexhibitionhelper.data.model.room

data class UpdateTicketGoodNumberDto(
    val id: Int,
    val number: Int
)
