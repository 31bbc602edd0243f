/*
 * Turns a content-type function on goods into a lookup by index into items.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics

import com.example.comiexhibitionhelper.data.model.Good

class StatisticItemContentType(
   private val contentType: (Good) -> Any?,
   private val items: List<Good>
): (Int) -> Any? {
   override fun invoke(index: Int): Any? = contentType(items[index])
}
