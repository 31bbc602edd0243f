package com.example.comiexhibitionhelper.service

/**
 * Lifecycle states of a sync service; Error carries the reason shown to the user.
 */
sealed class SyncStatus {
    data object Idle : SyncStatus()
    data object Starting : SyncStatus()
    data object Running : SyncStatus()
    data object Stopping : SyncStatus()
    data object Discovering : SyncStatus()
    data object Connected : SyncStatus()
    data object Syncing : SyncStatus()
    data class Error(val message: String = "") : SyncStatus()
}
