/*
 * An immutable session record; only id and title lack defaults, so those two alone can build one.
 */
package com.alteria.app.data

data class AgentSession(
    val id: String,
    val title: String,
    val cwd: String = "",
    val running: Boolean = false,
    val updatedAt: Long = 0,
    val workspaceId: String = "",
)
