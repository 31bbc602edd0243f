/*
 * Turns a key function on goods into a lookup by index, returning the key of items[index].
 */
package com.example.comiexhibitionhelper.ui.pages.statistics

import com.example.comiexhibitionhelper.data.model.Good

class StatisticItemKey(
   private val key: (Good) -> Any,
   private val items: List<Good>
): (Int) -> Any {
   override fun invoke(index: Int): Any = key(items[index])
}
