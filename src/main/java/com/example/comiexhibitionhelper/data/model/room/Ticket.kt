/*
 * Room entity for one ticket row, also serializable, holding a total price, an optional reduction
 * and identifying strings.
 */
package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * id stays null until Room assigns the generated key on insert; groupId null means uncategorised.
 */
@Entity
@Serializable()
data class Ticket(
    @PrimaryKey(autoGenerate = true)
    val id: Int? = null,
    val groupId: Int? = null,  // null无分类,
    var total: Double = 0.00, // 总价
    val createTime: String,  // 创建时间
    var remark: String? = "", // 备注
    var customId: String? = "",  // 单据号
    var uuid: String? = null, // 用于描述单据，单据号可以删除后重新定义
    var reductionPrice: Double? = null,// 减掉的价格
)
