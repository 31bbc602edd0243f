/*
 * Serializable discount rule linked to a group by id, with a trigger price, an optional gift good
 * and count, and an optional reduction amount.
 */
package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

/**
 * Only groupId is required; nested group and good default to null and isActive to true.
 */
@Serializable
data class Discount(
    val id: Int? = null,
    val name: String,
    val type: Int, // 优惠类型
    val group: Group? = null, // 关联的分组
    val groupId: Int, // 关联的分组ID
    val conditionPrice: Double, // 触发条件价格
    val good: Good? = null, // 赠品信息
    val goodId: Int? = null, // 关联的赠品ID
    val goodNum: Int? = null, // 赠品数量
    val reductionPrice: Double? = null, // 减少金额
    val isActive: Boolean = true, // 是否激活
    val remark: String? = null // 备注信息
)
