/*
 * Creates a session, inside the workspace when one is given, prepends it to the session list and
 * opens it, unless the generation changed while the request ran.
 */
package com.alteria.app

import com.alteria.app.data.AgentWorkspace
import com.alteria.app.protocol.AgentClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun DeckViewModel.newSessionJob(workspace: AgentWorkspace?, client: AgentClient, cwd: String, g: Int) {
    try {
        val s = if (workspace == null) client.create(cwd) else client.createInWorkspace(cwd, workspace)
        if (g == generation) {
            // The session is added and busy is cleared in one update, before openSession runs.
            _state.update { it.copy(sessions = listOf(s) + it.sessions, busy = false) }
            openSession(s)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A stale job neither clears busy nor reports the error.
        if (g == generation) {
            _state.update { it.copy(busy = false) }
            fail(e.message ?: "")
        }
    }
}
