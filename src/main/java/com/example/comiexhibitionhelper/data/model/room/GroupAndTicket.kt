package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Tickets are matched by their group_id column against this group's id; empty list when none.
 */
data class GroupAndTicket(
    @Embedded val group: Group,
    @Relation(
        parentColumn = "id",
        entityColumn = "group_id"
    )
    val tickets: List<Ticket>
)
