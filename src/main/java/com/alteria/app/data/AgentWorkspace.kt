package com.alteria.app.data

/**
 * A workspace is a set of paths the agent works in. Sessions can be matched by directory
 * ([matchByDirectory]) or listed by id ([sessionIds]).
 */
data class AgentWorkspace(
    val id: String,
    val title: String,
    val paths: List<String> = emptyList(),
    val sessionIds: Set<String> = emptySet(),
    val matchByDirectory: Boolean = true,
) {
    /**
     * The first path is the working directory; an empty string when there are no paths.
     */
    val cwd: String get() = paths.firstOrNull().orEmpty()
}
