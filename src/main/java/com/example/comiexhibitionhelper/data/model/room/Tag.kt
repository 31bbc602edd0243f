package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

//tag表
@Entity
@Serializable
data class Tag(
    val name: String,
    @PrimaryKey(autoGenerate = true)
    val id: Int? = null
)
