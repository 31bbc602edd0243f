package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Goods are matched by their groupId column against this group's id; empty list when none.
 */
data class GroupAndGood(
    @Embedded val group: Group,
    @Relation(
        parentColumn = "id",
        entityColumn = "groupId"
    )
    val goods: List<Good>
)
