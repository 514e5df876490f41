/*
 * Asks the agent to close the terminal with this id in a session.
 */
package com.alteria.app

import com.alteria.app.protocol.AgentClient

internal class DeckViewModelCloseTerminal(private val id: String) {
    suspend operator fun invoke(client: AgentClient, sid: String, other: String) {
        client.closeTerminal(sid, id)
    }
}
