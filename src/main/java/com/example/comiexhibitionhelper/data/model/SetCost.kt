package com.example.comiexhibitionhelper.data.model

/**
 * Pairs an id with a cost; no range is checked here.
 */
data class SetCost (
    val id: Int,
    val cost: Int
)
