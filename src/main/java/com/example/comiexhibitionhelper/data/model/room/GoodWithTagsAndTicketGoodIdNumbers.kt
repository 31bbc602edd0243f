package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation

/**
 * Tags come through the TagGoodCrossRef junction, while ticketGoods match TicketGood rows whose
 * "goodId" equals the good's id directly, with no junction.
 */
data class GoodWithTagsAndTicketGoodIdNumbers(
    @Embedded val good: Good,
    @Relation(
        parentColumn = "id",
        entityColumn = "name",
        associateBy = Junction(TagGoodCrossRef::class, parentColumn = "id", entityColumn = "name")
    )
    val tags: List<Tag>,
    @Relation(
        parentColumn = "id",
        entityColumn = "goodId",
        entity = TicketGood::class
    )
    val ticketGoods: List<TicketGoodIdNumber>
)
