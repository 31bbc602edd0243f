package com.example.comiexhibitionhelper.service

import kotlinx.serialization.Serializable

/**
 * Lifecycle states of a sync; being serializable lets the state be sent as part of a message.
 */
@Serializable
enum class SyncStatus {
    Idle,
    Starting,
    Running,
    Stopping,
    Error
}
