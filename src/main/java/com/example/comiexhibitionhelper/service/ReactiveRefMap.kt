/*
 * Holds, per Ref, the list of change listeners that Ref invokes.
 */
package com.example.comiexhibitionhelper.service

internal class ReactiveRefMap<T> {
    val map: MutableMap<Ref<T>, MutableList<(T, T) -> Unit>> = mutableMapOf()
}
