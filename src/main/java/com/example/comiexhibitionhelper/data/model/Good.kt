package com.example.comiexhibitionhelper.data.model

import android.icu.text.DecimalFormat
import kotlinx.serialization.Serializable

/**
 * A good as the screens and the server see it. setIds lists the ids of the goods a set holds,
 * comma-separated ("3,7"); ticketGoods are the ticket lines that sold it.
 */
@Serializable
data class Good(
    val id: Int,
    val group: Group? = null,
    val groupId: Int,
    val name: String = "",
    val price: Double = 0.0,
    val stock: Int = 0,
    val remark: String? = "",
    val tags: List<Tag>? = null,
    var ticketGoods: List<TicketGood>? = null,
    val img: String? = null,
    val setIds: String? = null,
    val uuid: String? = null
) {
    // 12.5 shows as "12.5", 12.0 as "12"
    val priceText: String
        get() = DecimalFormat("#.##").format(price)

    // 已卖出的件数
    val purchaseCount: Int
        get() = ticketGoods?.sumOf { it.number } ?: 0

    /**
     * A null remark reads as "", so screens can show it without a null check.
     */
    val describe: String
        get() = remark ?: ""
}
