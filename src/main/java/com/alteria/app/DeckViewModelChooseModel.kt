/*
 * Selects a model for a session on the agent and mirrors the choice into the state.
 */
package com.alteria.app

import com.alteria.app.data.AgentModel
import com.alteria.app.protocol.AgentClient
import kotlinx.coroutines.flow.update

internal class DeckViewModelChooseModel(
    private val viewModel: DeckViewModel,
    private val client: AgentClient,
    private val sid: String,
    private val model: AgentModel,
    private val generation: Int
) {
    suspend fun run() {
        client.selectModel(sid, model)
        // Applied only if no new generation began and that session is still current after the
        // request returns.
        if (generation == viewModel.generation && viewModel._state.value.current?.id == sid) {
            viewModel._state.update { it.copy(model = model) }
        }
    }
}
