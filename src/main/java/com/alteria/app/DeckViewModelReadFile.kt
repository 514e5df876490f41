/*
 * Reads one workspace file through the agent client and stores it in the state. The result is kept
 * only while both the generation and the workspace epoch captured by the caller are still current.
 */
package com.alteria.app

import com.alteria.app.data.FileContents
import com.alteria.app.protocol.AgentClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/** Loads one file of a session's workspace into the state. */
internal suspend fun DeckViewModel.readFile(
    client: AgentClient,
    sessionId: String,
    path: String,
    gen: Int,
    epoch: Int,
) {
    try {
        val value: FileContents = client.readFile(sessionId, path)
        // If either counter changed during the read, the contents are dropped. The same check
        // guards the error report and the loading-flag reset below.
        if (gen != generation || epoch != workspaceEpoch) return
        _state.update { it.copy(fileContents = value) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (gen == generation && epoch == workspaceEpoch) fail(e.message ?: "")
    } finally {
        if (gen == generation && epoch == workspaceEpoch) _state.update { it.copy(filesLoading = false) }
    }
}
