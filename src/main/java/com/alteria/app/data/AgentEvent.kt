/*
 * Defines a closed set of event types; because the interface is sealed, a when over AgentEvent can
 * cover every case without an else branch.
 */
package com.alteria.app.data

sealed interface AgentEvent {
    data class Items(
        val sessionId: String,
        val items: List<ChatItem>,
        val replace: Boolean = false,
    ) : AgentEvent

    data class Running(val sessionId: String, val running: Boolean) : AgentEvent

    data class Terminal(val sessionId: String, val state: TerminalState) : AgentEvent

    data class ApprovalAsked(val approval: Approval) : AgentEvent

    data class ApprovalCleared(val id: String) : AgentEvent

    /**
     * The only case that carries no payload, so a single shared instance serves for every use.
     */
    data object SessionsChanged : AgentEvent

    data class SessionReplaced(val previousId: String, val session: AgentSession) : AgentEvent

    data class Error(val message: String) : AgentEvent

    data class Disconnected(val message: String) : AgentEvent
}
