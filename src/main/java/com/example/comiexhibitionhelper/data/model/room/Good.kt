package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Entity
import androidx.room.PrimaryKey

//商品表
/**
 * A null id lets Room generate the key on insert. setIds lists the ids of the goods a set holds,
 * comma-separated ("3,7"); uuid identifies the good across devices.
 */
@Entity
data class Good(
    @PrimaryKey(autoGenerate = true)
    val id: Int? = null,
    val groupId: Int = -1,
    val name: String = "",
    val price: Double = 0.0,
    val remark: String? = "",
    val stock: Int = 0,
    val img: String? = "",
    val setIds: String? = null,
    val uuid: String? = null
)
