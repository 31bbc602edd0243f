package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation

/**
 * Room fills tags by joining through TagGoodCrossRef: its "id" is the good's id and its "name" the
 * tag's name; a good with no tag rows gets an empty list.
 */
data class GoodWithTags(
    @Embedded val good: Good,
    @Relation(
        parentColumn = "id",
        entityColumn = "name",
        associateBy = Junction(TagGoodCrossRef::class, parentColumn = "id", entityColumn = "name")
    )
    val tags: List<Tag>
)
