/*
 * Renames the session on the agent. If no newer generation has started, it then updates the open
 * session's title and refreshes.
 */
package com.alteria.app

import com.alteria.app.data.AgentSession
import com.alteria.app.protocol.AgentClient

import kotlinx.coroutines.flow.update

internal class RenameSessionAction(
    private val client: AgentClient,
    private val session: AgentSession,
    private val title: String,
    private val generation: Int,
    private val model: DeckViewModel
) {
    suspend operator fun invoke() {
        client.rename(session.id, title.trim())
        if (generation == model.generation) {
            model._state.update {
                // Only an open session with the renamed id gets the trimmed title; a null current
                // stays null.
                it.copy(current = it.current?.let { current -> if (current.id == session.id) current.copy(title = title.trim()) else current })
            }
            model.refresh()
        }
    }
}
