/*
 * Collects the agent's event stream and passes each event to a collector tied to this generation.
 */
package com.alteria.app

import com.alteria.app.protocol.AgentClient

private class DeckViewModelConnect(
    private val model: DeckViewModel,
    private val client: AgentClient,
    private val generation: Int
) {
    suspend fun run() {
        client.events.collect(DeckViewModelEventCollector(model, generation))
    }
}
