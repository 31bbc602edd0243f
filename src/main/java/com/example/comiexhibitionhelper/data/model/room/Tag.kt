package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

//tag表
@Entity(indices = [Index(value = ["name"], unique = true)])
@Serializable
data class Tag(
    val name: String,
    @PrimaryKey(autoGenerate = true)
    val id: Int? = null
)
