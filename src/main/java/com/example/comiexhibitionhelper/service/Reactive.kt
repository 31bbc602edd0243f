package com.example.comiexhibitionhelper.service

/**
 * Empty class with no members; the reactive state lives in the maps below.
 */
class Reactive {
}

internal val eventHookMap = EventHookMap<Any>()
internal val reactiveRefMap = ReactiveRefMap<Any>()
fun <T> watch(source: Ref<T>, callback: (T, T) -> Unit): () -> Boolean {
    // Registers only if the source already has an entry, which Ref's init creates; otherwise
    // nothing is added and the returned remover yields false.
    val list = (reactiveRefMap as ReactiveRefMap<T>).map[source]?.apply{add(callback)}
    return {list?.remove(callback) ?: false}
}
