/*
 * Closes the agent client before the SSH tunnel, skipping either when null.
 */
package com.alteria.app

import com.alteria.app.protocol.AgentClient
import com.alteria.app.protocol.SshTunnel

internal fun closeTestHost(client: AgentClient?, ssh: SshTunnel?) {
    client?.close()
    ssh?.close()
}
