package com.alteria.app

import com.alteria.app.protocol.AgentClient
import kotlinx.coroutines.flow.update

/**
 * Writes text to a terminal. [accepted] runs and the in-flight flag is cleared,
 * whether the write succeeds or fails, but only while the generation and draft key
 * are still current.
 */
internal class DeckViewModelWriteTerminal(
    private val id: String,
    private val text: String,
    private val g: Int,
    private val viewModel: DeckViewModel,
    private val key: String,
    private val accepted: () -> Unit
) {
    suspend fun invoke(client: AgentClient, sid: String, unused: String) {
        try {
            client.writeTerminal(sid, id, text)
            // Reached only after a successful write, and only for the current draft.
            if (g == viewModel.generation && key == viewModel._state.value.draftKey) accepted()
        } finally {
            // Runs even when the write throws; if a newer generation or draft key owns the flag,
            // it is left alone.
            if (g == viewModel.generation && key == viewModel._state.value.draftKey) {
                viewModel._state.update { it.copy(terminalBusy = false) }
            }
        }
    }
}
