/*
 * Each database choice maps to the string compared against saved preferences.
 */
package com.example.comiexhibitionhelper.service

enum class DatabaseType(val value: String) {
    Remote("remote"), Local("local")
}
