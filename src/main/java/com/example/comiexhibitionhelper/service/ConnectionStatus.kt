package com.example.comiexhibitionhelper.service

/**
 * State of the link to the other device, as the sync dialogs show it.
 */
enum class ConnectionStatus {
    Disconnected,
    Connecting,
    Connected,
    /**
     * Set while goods or images are being sent or received.
     */
    Transferring
}
