package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Embedded
import androidx.room.Relation

/**
 * A snapshot with every SnapshotItem whose snapshotId matches its id; empty list when none match.
 */
data class TicketSnapshotWithItem(
    @Embedded val snapshot: TicketSnapshot,
    @Relation(
        parentColumn = "id",
        entityColumn = "snapshotId"
    )
    val list: List<SnapshotItem>
)
