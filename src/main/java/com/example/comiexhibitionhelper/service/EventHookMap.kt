/*
 * Holds callbacks keyed by name, at most one per name.
 */
package com.example.comiexhibitionhelper.service

internal class EventHookMap<T> {
  val map: MutableMap<String, (T) -> Unit> = mutableMapOf()
}
