package com.alteria.app

import com.alteria.app.data.TerminalState
import com.alteria.app.protocol.AgentClient

import kotlinx.coroutines.flow.update

/**
 * Creates a terminal and merges it into state: copies the freshest list and
 * checks for the terminal's id before adding.
 */
internal suspend fun DeckViewModel.createTerminalInto(
    c: AgentClient,
    sid: String,
    owner: String,
    g: Int,
    key: String,
) {
    try {
        val terminal = c.createTerminal(sid)
        if (g == generation) {
            // The list is read inside update, so it reflects the latest state rather than a copy
            // taken before the suspend call.
            _state.update { s ->
                val list = s.terminals[owner] ?: emptyList()
                val merged = list + terminal
                // If a terminal with this id is already listed, the list is kept as is, so the
                // same terminal never appears twice.
                s.copy(terminals = s.terminals + (owner to if (list.any { it.id == terminal.id }) list else merged))
            }
        }
    } finally {
        // This runs even when createTerminal throws. The flag is cleared only for the same
        // generation and draft, so a newer request's flag stays untouched.
        if (g == generation && key == _state.value.draftKey) {
            _state.update { it.copy(terminalBusy = false) }
        }
    }
}
