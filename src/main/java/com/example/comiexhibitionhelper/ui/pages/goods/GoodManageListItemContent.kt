/*
 * Draws one row of the goods management list by looking up the item at the given index and showing
 * it as a checkable Good row, wrapped with spacing that depends on the index.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.ui.components.LazyColumnSpacers

class GoodManageListItemContent(
    private val items: List<Any>,
    private val goodsModel: GoodsModel,
    private val checkMode: State<Boolean>,
) {
    // A class cannot take a composable function type as its supertype, so the list calls this.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a Good, or the cast throws ClassCastException.
        val good = items[index] as Good
        return LazyColumnSpacers(index) {
            // The third argument is an empty lambda, so that slot has no effect in this row.
            GoodManageListItemWithCheck(
                good, goodsModel, {}, checkMode
            )
        }
    }
}
