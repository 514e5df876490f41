/*
 * Opens a session by watching it through the agent client, then records it as the host's last
 * session. Every later state change first checks that the caller's generation and the current
 * session still match, so a superseded open leaves the state untouched.
 */
package com.alteria.app

import com.alteria.app.data.AgentSession
import com.alteria.app.protocol.AgentClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/** Watches a session, remembers it as the host's last session and refreshes whether older history exists. */
internal suspend fun DeckViewModel.openSession(client: AgentClient, session: AgentSession, gen: Int) {
    try {
        client.watch(session.id)
        // If another open started or the current session changed while the watch ran, the result
        // is stale and nothing is saved.
        if (gen != generation || _state.value.current?.id != session.id) return
        // 记住本主机最近打开的会话。
        save { it.copy(lastSessions = it.lastSessions + (_state.value.hostId to session.id)) }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the general catch below never reports it as a failure.
        throw e
    } catch (e: Exception) {
        if (gen == generation) fail(e.message ?: "无法打开会话")
    } finally {
        // watch 结束后，只要仍是同一会话，就结束打开状态并刷新是否还有更早的历史。
        if (gen == generation && _state.value.current?.id == session.id) {
            _state.update { it.copy(opening = false, olderAvailable = client.hasOlder(session.id)) }
        }
    }
}
