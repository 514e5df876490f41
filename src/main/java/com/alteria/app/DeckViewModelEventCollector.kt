/*
 * Forwards agent events to the model, dropping any that arrive after the model's generation has
 * moved on.
 */
package com.alteria.app

import com.alteria.app.data.AgentEvent
import kotlinx.coroutines.flow.FlowCollector

internal class DeckViewModelEventCollector(
    private val model: DeckViewModel,
    private val generation: Int
) : FlowCollector<AgentEvent> {
    override suspend fun emit(event: AgentEvent) {
        if (generation == model.generation) model.applyEvent(event)
    }
}
