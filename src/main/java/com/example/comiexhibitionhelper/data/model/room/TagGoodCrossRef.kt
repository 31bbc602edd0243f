package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Entity
import androidx.room.Index

//记录商品与tag的多对多关系
@Entity(primaryKeys = ["id", "name"], indices = [Index("name")])
data class TagGoodCrossRef(
    val id: Int,
    val name: String
)
