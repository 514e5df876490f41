package com.alteria.app.data

/** What this client can do. */
data class ClientCapabilities(
    val files: Boolean = false,
    val terminal: Boolean = false,
    val attachments: Boolean = false,
    val archive: Boolean = false,
)
