/*
 * Turns one listed session element into an AgentSession, taking the title from the element's
 * projections and otherwise reading it through a session/projections call. Non-blank fetched
 * titles are kept in readTitles under the session id together with updatedAt, so a later listing
 * of the same unchanged session reuses them; titleReads limits how many such calls run at once.
 */
package com.alteria.app.protocol

import com.alteria.app.data.AgentSession
import com.alteria.app.data.b
import com.alteria.app.data.l
import com.alteria.app.data.o
import com.alteria.app.data.obj
import com.alteria.app.data.str
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Builds one session summary from harness session and projection responses. */
internal suspend fun DshClient.loadSession(element: JsonElement): AgentSession {
    val item = element.o()
    val id = item.str("sessionId")
    val updatedAt = item["updatedAt"].l()
    val projections = item["projections"].o()
    // Projections may nest their fields under a values object; otherwise the projections object
    // itself is read.
    val selected = (projections["values"] as? JsonObject)?.o() ?: projections
    var title = selected.str("title")
    // Without a title in the list response, fetch it and cache it by updatedAt.
    if (title.isBlank() && !item["blank"].b()) {
        // A cached title only counts if it was recorded for this same updatedAt.
        title = readTitles[id]?.takeIf { it.first == updatedAt }?.second.orEmpty()
        if (title.isBlank()) {
            titleReads.withPermit {
                title =
                    try {
                        val response =
                            rpc("session/projections", obj("request" to obj("sessionId" to id)))
                                .o()
                        val projection =
                            (response["values"] as? JsonObject)?.o() ?: response
                        projection.str("title").apply {
                            if (isNotBlank()) readTitles[id] = updatedAt to this
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        ""
                    }
            }
        }
    }
    return AgentSession(
        id = id,
        title = title.ifBlank { "新对话" },
        cwd = item.str("cwd"),
        running = item["running"].b(),
        updatedAt = updatedAt,
        workspaceId = item.str("workspaceId"),
    )
}
