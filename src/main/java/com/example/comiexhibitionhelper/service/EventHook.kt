/*
 * Keeps one callback per name in eventHookMap: on replaces it, off removes it, and trigger calls
 * it if set.
 */
package com.example.comiexhibitionhelper.service

class EventHook<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun on(fn: (T) -> Unit) {
    eventHookMap.map[name] = fn as (Any?) -> Unit
  }
  fun off() {
    eventHookMap.map.remove(name)
  }

  fun trigger(params: T) {
    eventHookMap.map[name]?.invoke(params)
  }
}
