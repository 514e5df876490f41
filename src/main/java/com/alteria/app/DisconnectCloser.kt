package com.alteria.app

import com.alteria.app.protocol.AgentClient
import com.alteria.app.protocol.SshTunnel

/**
 * Closes an old connection and its SSH tunnel.
 */
internal fun closeOldConnection(oldClient: AgentClient?, oldTunnel: SshTunnel?) {
    // Both may be null when there was no earlier connection. The client is closed before its
    // tunnel.
    oldClient?.close()
    oldTunnel?.close()
}
