/*
 * Stores groups as a Room table, also serializable with kotlinx.
 */
package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * A null id lets Room generate one on insert, and the unique index makes duplicate names conflict.
 */
@Serializable
@Entity(indices = [Index(value = ["name"], unique = true)])
data class Group(
    @PrimaryKey(autoGenerate = true) val id: Int? = null,
    val name: String
)
