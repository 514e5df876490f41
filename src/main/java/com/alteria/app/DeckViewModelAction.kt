/*
 * Runs a suspending block, reporting ordinary exceptions to the model as failures.
 */
package com.alteria.app

import java.util.concurrent.CancellationException

internal class DeckViewModelAction(
    private val model: DeckViewModel,
    private val generation: Int,
    private val block: suspend () -> Unit
) {
    suspend fun run() {
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Stale actions from an older generation stay silent, and a null message becomes
            // empty.
            if (generation == model.generation) model.fail(error.message.orEmpty())
        }
    }
}
