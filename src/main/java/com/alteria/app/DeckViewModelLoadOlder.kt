/*
 * Asks the client to load older history for a session and records whether more remains, but only
 * while the generation matches and that session is still the current one.
 */
package com.alteria.app

import com.alteria.app.protocol.AgentClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun DeckViewModel.loadOlderJob(client: AgentClient, sid: String, g: Int) {
    try {
        val moreAvailable = client.older(sid)
        if (g == generation && sid == _state.value.current?.id) {
            _state.update { it.copy(olderAvailable = moreAvailable) }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (g == generation && sid == _state.value.current?.id) fail(e.message ?: "")
    } finally {
        // Runs on success and failure alike, and the same guard keeps a stale job from touching
        // another session's loading flag.
        if (g == generation && sid == _state.value.current?.id) {
            _state.update { it.copy(olderLoading = false) }
        }
    }
}
