/*
 * Pairs an integer id with an integer cost value.
 */
package com.example.comiexhibitionhelper.data.model

data class SetCost (
    val id: Int,
    val cost: Int
)
