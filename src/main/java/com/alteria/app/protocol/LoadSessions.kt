package com.alteria.app.protocol

import com.alteria.app.data.AgentSession
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonElement

/** Loads all listed session summaries concurrently, keeping the row order. */
internal suspend fun DshClient.loadSessions(rows: List<JsonElement>): List<AgentSession> =
    coroutineScope {
        // awaitAll keeps the order of rows; an exception from one load cancels the sibling loads
        // in this scope.
        rows.map { row -> async { loadSession(row) } }.awaitAll()
    }
