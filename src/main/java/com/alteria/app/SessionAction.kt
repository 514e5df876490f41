/*
 * Runs a session action block with the client, the session id and the snapshot's draft key. Errors
 * reach fail only when neither the generation nor the workspace epoch has changed.
 */
package com.alteria.app

import com.alteria.app.protocol.AgentClient
import java.util.concurrent.CancellationException

internal suspend fun DeckViewModel.sessionAction(
    client: AgentClient,
    sid: String,
    snapshot: DeckState,
    requestGeneration: Int,
    epoch: Int,
    block: suspend (AgentClient, String, String) -> Unit,
) {
    try {
        block(client, sid, snapshot.draftKey)
    } catch (cause: CancellationException) {
        // Rethrown first, since the Exception catch below would otherwise swallow cancellation.
        throw cause
    } catch (cause: Exception) {
        if (requestGeneration == generation && epoch == workspaceEpoch) {
            fail(cause.message.orEmpty())
        }
    }
}
