/*
 * Pairs one workspace with the list of sessions grouped under it.
 */
package com.alteria.app.data

data class SessionGroup(
    val workspace: AgentWorkspace,
    val sessions: List<AgentSession>,
)
