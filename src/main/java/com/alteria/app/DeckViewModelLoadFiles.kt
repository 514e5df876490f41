/*
 * Fetches a directory listing for a session path and publishes it only if the generation and
 * workspace epoch captured at launch still match, so stale results are dropped.
 */
package com.alteria.app

import com.alteria.app.protocol.AgentClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun DeckViewModel.loadFilesJob(client: AgentClient, sid: String, path: String, g: Int, epoch: Int) {
    try {
        val list = client.listFiles(sid, path)
        if (g == generation && epoch == workspaceEpoch) {
            _state.update { it.copy(files = list) }
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine is not reported as a failure.
        throw e
    } catch (e: Exception) {
        if (g == generation && epoch == workspaceEpoch) fail(e.message ?: "")
    } finally {
        if (g == generation && epoch == workspaceEpoch) _state.update { it.copy(filesLoading = false) }
    }
}
