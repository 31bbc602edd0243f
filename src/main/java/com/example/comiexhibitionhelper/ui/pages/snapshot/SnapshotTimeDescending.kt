/*
 * Orders snapshots newest first by comparing their createTime values after converting them.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot

import com.example.comiexhibitionhelper.data.model.TicketSnapshot
import com.example.comiexhibitionhelper.service.toInstantTimestamp

/** 按创建时间降序比较快照。 */
internal class SnapshotTimeDescending : Comparator<TicketSnapshot> {
    /**
     * The arguments are swapped. For timestamps 5 and 9, compareValues(9, 5) is positive, so 9
     * sorts first.
     */
    override fun compare(left: TicketSnapshot, right: TicketSnapshot): Int =
        compareValues(toInstantTimestamp(right.createTime), toInstantTimestamp(left.createTime))
}
