/*
 * Sends the user's answers for an approval to the agent, reports ordinary failures, and then
 * removes the approval from the answering set, but only while the model's generation still matches
 * the one captured when this was created.
 */
package com.alteria.app

import com.alteria.app.data.Approval
import com.alteria.app.data.QuestionAnswer
import com.alteria.app.protocol.AgentClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal class DeckViewModelAnswerSelections(
    private val model: DeckViewModel,
    private val client: AgentClient,
    private val approval: Approval,
    private val allow: Boolean,
    private val answers: Map<String, QuestionAnswer>,
    private val generation: Int
) {
    suspend fun run() {
        try {
            client.answerSelections(approval, allow, answers)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (generation == model.generation) model.fail(error.message.orEmpty())
        } finally {
            if (generation == model.generation) clearAnswering()
        }
    }

    private fun clearAnswering() {
        model._state.update { it.copy(answering = it.answering - approval.id) }
    }
}
