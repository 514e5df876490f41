/*
 * Archives or restores a session on the agent, then refreshes the model if its generation is
 * unchanged.
 */
package com.alteria.app

import com.alteria.app.data.AgentSession
import com.alteria.app.protocol.AgentClient
import kotlinx.coroutines.flow.update

internal class DeckViewModelArchiveSession(
    private val model: DeckViewModel,
    private val client: AgentClient,
    private val session: AgentSession,
    private val archived: Boolean,
    private val generation: Int
) {
    suspend fun run() {
        // If this throws, the exception goes to the caller and nothing below runs.
        client.archive(session.id, archived)
        if (generation == model.generation) {
            // Archiving the open session clears the workspace: the watch and file jobs are
            // cancelled, the workspace epoch is incremented, and current, items, terminals and
            // file contents are reset.
            if (archived && model._state.value.current?.id == session.id) {
                model.watchJob?.cancel()
                model.fileJob?.cancel()
                model.workspaceEpoch += 1
                model._state.update {
                    it.copy(
                        current = null,
                        items = emptyList(),
                        busy = false,
                        terminals = emptyMap(),
                        fileContents = null
                    )
                }
            }
            model.refresh()
        }
    }
}
