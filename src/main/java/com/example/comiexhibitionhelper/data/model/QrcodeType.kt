/*
 * Enumerates QR code types, each paired with a lowercase string value.
 */
package com.example.comiexhibitionhelper.data.model

enum class QrcodeType(val value: String) {
    State("state")
}
