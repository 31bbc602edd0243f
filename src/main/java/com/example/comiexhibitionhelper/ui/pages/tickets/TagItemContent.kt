package com.example.comiexhibitionhelper.ui.pages.tickets

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.InputChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.data.model.Tag
import com.example.comiexhibitionhelper.data.model.TicketsModel

/**
 * Renders one tag chip per lazy-list index, reading selection and order from observed state.
 */
private class TagItemContent(
    private val items: List<Tag>,
    private val ticketsViewModel: TicketsModel,
    private val tagList: State<List<Tag>>,
    private val selectedTagList: State<List<Tag>>
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // only the last chip in the row gets end padding
        val isLast = (tagList.value.indexOf(item) == (tagList.value.lastIndex))
        InputChip(
            selected = selectedTagList.value.contains(item),
            onClick = remember(ticketsViewModel, item) { ToggleTagAction(ticketsViewModel, item) },
            label = TagChipLabel(item),
            modifier = Modifier.padding(start = 10.dp, end = if (isLast) 10.dp else 0.dp, top = 1.dp, bottom = 0.dp)
        )
    }
}
