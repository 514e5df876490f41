/*
 * Stops the given session through the agent client, and any failure propagates to the caller.
 */
package com.alteria.app

import com.alteria.app.protocol.AgentClient

internal suspend fun stopSession(client: AgentClient, sid: String) {
    client.stop(sid)
}
