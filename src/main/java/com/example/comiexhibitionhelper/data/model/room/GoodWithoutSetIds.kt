/*
 * Holds a good's columns with no Room annotations; only id and groupId lack defaults.
 */
package com.example.comiexhibitionhelper.data.model.room

data class GoodWithoutSetIds(
    val id: Int,
    val groupId: Int,
    var name: String = "",
    var price: Double = 0.0,
    var remark: String? = "",
    var stock: Int = 0,
    var img: String? = "",
    var uuid: String? = "" // 这个唯一id
)
