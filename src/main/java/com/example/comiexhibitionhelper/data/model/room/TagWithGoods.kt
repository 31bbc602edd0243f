package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation

// 查询tag对应的全部商品
data class TagWithGoods(
    @Embedded val tag: Tag,
    @Relation(
        parentColumn = "name",
        entityColumn = "id",
        associateBy = Junction(TagGoodCrossRef::class)
    )
    val goods: List<Good>
)
