package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation

/**
 * Room fills tags by joining through GoodTagCrossRef on its "id" columns; a good with no tag rows
 * gets an empty list.
 */
data class GoodWithTags(
    @Embedded val good: Good,
    @Relation(
        parentColumn = "id",
        entityColumn = "id",
        associateBy = Junction(GoodTagCrossRef::class)
    )
    val tags: List<Tag>
)
