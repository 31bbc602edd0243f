package com.example.comiexhibitionhelper.data.model

/**
 * What the active discounts give a cart: the gift goods, the summed reduction (null when none)
 * and the discounts that applied.
 */
data class DiscountResult(
    val discountTicketGoods: List<DiscountTicketGood>,
    val reductionPrice: Double?,
    val applicable: List<Discount>
)
