package com.alteria.app

import com.alteria.app.protocol.AgentClient

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

/**
 * Loads the model list for a freshly-connected client and applies it only if
 * the connection generation hasn't changed in the meantime.
 */
internal suspend fun DeckViewModel.loadConnectModels(client: AgentClient, g: Int) {
    try {
        val models = client.models()
        // A reconnect while models() is pending changes generation, so a stale list is dropped
        // instead of overwriting the newer connection's state.
        if (g == generation) {
            _state.update { it.copy(models = models) }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; any other failure leaves the
        // model list unchanged.
        throw e
    } catch (e: Exception) {
    }
}
