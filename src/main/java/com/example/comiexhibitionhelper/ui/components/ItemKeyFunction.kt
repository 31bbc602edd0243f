/*
 * Turns a key function over items into one over indexes, using items[index].
 */
package com.example.comiexhibitionhelper.ui.components

class ItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
