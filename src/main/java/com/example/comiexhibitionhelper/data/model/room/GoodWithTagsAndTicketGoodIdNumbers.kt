package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation

/**
 * Tags come through the GoodTagCrossRef junction, while ticketGoods match TicketGoodIdNumber rows
 * whose "id" equals the good's id directly, with no junction.
 */
data class GoodWithTagsAndTicketGoodIdNumbers(
    @Embedded val good: Good,
    @Relation(
        parentColumn = "id",
        entityColumn = "id",
        associateBy = Junction(GoodTagCrossRef::class)
    )
    val tags: List<Tag>,
    @Relation(
        parentColumn = "id",
        entityColumn = "id"
    )
    val ticketGoods: List<TicketGoodIdNumber>
)
