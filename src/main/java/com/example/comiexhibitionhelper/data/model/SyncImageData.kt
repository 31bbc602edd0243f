package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

/**
 * A good's image as sent after the goods: the sender's file path and the file's bytes in base64.
 */
@Serializable
data class SyncImageData(
    val path: String,
    val data: String
)
