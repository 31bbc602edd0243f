/*
 * Serializable sync reply: success flag, message, and optional data string defaulting to empty.
 */
package com.example.comiexhibitionhelper.service

import kotlinx.serialization.Serializable

@Serializable
data class SyncResponse(
    val success: Boolean,
    val message: String,
    val data: String = ""
)
