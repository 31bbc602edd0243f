/*
 * Wraps a value and, when an assignment changes it, calls each listener stored for this instance
 * in the shared reactiveRefMap with the new and old values.
 */
package com.example.comiexhibitionhelper.service

class Ref<T>(initialValue: T) {
    init {
        val map = (reactiveRefMap as ReactiveRefMap<T>).map
        if (!map.containsKey(this)) map[this] = mutableListOf()
    }
    private var _value: T = initialValue
    private var _oldValue: T = initialValue
    var value: T
        get() {
            track()
            return _value
        }
        set(value) {
            _oldValue = _value
            _value = value
            // An assignment equal to the current value still overwrites _oldValue but notifies no
            // listener.
            if (value != _oldValue) trigger(_value, _oldValue)
        }

    // 响应器
    private fun trigger(newValue: T, oldValue: T) {
        (reactiveRefMap as ReactiveRefMap<T>).map[this]?.forEach { it(newValue, oldValue) }
    }
    // 依赖收集器
    private fun track() {
    }
}
