package com.alteria.app

import com.alteria.app.protocol.AgentClient
import com.alteria.app.protocol.SshTunnel

import kotlin.jvm.internal.Ref

/** Closes the client and SSH tunnel created by connect(), if any. */
internal fun closeConnectLeftovers(created: Ref.ObjectRef<AgentClient>, ssh: Ref.ObjectRef<SshTunnel>) {
    // Either element may still be null if connect() stopped before creating it. Each is closed
    // only when set, client before tunnel.
    created.element?.close()
    ssh.element?.close()
}
