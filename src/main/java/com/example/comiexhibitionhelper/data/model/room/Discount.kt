package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Entity
import androidx.room.PrimaryKey

//优惠活动表
/**
 * type 1 gives goodNum of the good goodId away (满赠), type 2 takes reductionPrice off (满减), once
 * a ticket reaches conditionPrice.
 */
@Entity
data class Discount(
    @PrimaryKey(autoGenerate = true)
    val id: Int? = null,
    val name: String,
    val type: Int,
    val groupId: Int,
    val conditionPrice: Double,
    val goodId: Int? = null,
    val goodNum: Int? = null,
    val reductionPrice: Double? = null,
    val isActive: Boolean = true,
    val remark: String? = null
)
