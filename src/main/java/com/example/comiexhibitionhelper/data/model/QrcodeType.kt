package com.example.comiexhibitionhelper.data.model

/**
 * Each constant carries its lowercase string form in value, separate from the Kotlin constant
 * name.
 */
enum class QrcodeType(val value: String) {
    State("state")
}
