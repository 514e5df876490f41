package com.alteria.app.protocol

import com.alteria.app.data.AgentEvent
import com.alteria.app.data.ChatItem
import com.alteria.app.data.a
import com.alteria.app.data.b
import com.alteria.app.data.o
import com.alteria.app.data.obj
import com.alteria.app.data.s
import com.alteria.app.remote.RemoteConnection
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject

// This file shows part 5 of 10 of the CodexClient class. This part holds the code that
// loads an older page of a session's history, stores the page cursor and emits the items.
// Members used here and declared in other parts:
//   fun emit(e: AgentEvent)
//   suspend fun call(method: String, params: JsonObject): JsonElement
//   companion object
class CodexClient(
    private val remote: RemoteConnection? = null,
) : AgentClient {
    internal val items = ConcurrentHashMap<String, LinkedHashMap<String, ChatItem>>()

    @Volatile internal var watching: String? = null

    // history pagination state (per loaded thread)
    private val pages = ConcurrentHashMap<String, String>() // sessionId -> cursor/seq for next older page

    override suspend fun older(sessionId: String): Boolean {
        val cursor = pages[sessionId] ?: ""
        // A missing or blank cursor means no older page is known, so nothing is requested.
        if (cursor.isBlank()) return false
        val resp: JsonObject
        val page: List<ChatItem>
        val nextCursor: String
        if (remote == null) {
            resp = o(call("thread/turns/list", obj(
                "threadId" to sessionId, "limit" to 50, "sortDirection" to "desc",
                "itemsView" to "full", "cursor" to cursor,
            )))
            // turns arrive newest first; reverse the turns, keep each turn's item order
            page = a(resp["data"]).reversed()
                .flatMap { turn -> a(o(turn)["items"]).mapNotNull { parseItem(o(it)) } }
            nextCursor = s(resp["nextCursor"])
        } else {
            // dsh/sessionHistory pages records before seq `cursor`
            resp = o(call("dsh/sessionHistory", obj("threadId" to sessionId,
                "beforeSeq" to cursor.toLong(), "maxMessages" to 100)))
            page = DshHistory.project(a(resp["records"]))
            // more older pages remain only if the server says so
            nextCursor = if (b(resp["hasMore"]))
                // The first returned record's seq becomes the next beforeSeq bound.
                s(o(o(a(resp["records"]).firstOrNull())["event"])["seq"])
            else ""
        }
        // The cursor advances even when the session is not watched, so the next call asks for the
        // following older page.
        pages[sessionId] = nextCursor
        // page is oldest->newest
        // Prepend the older page to the watched session's items.
        synchronized(items) {
            if (watching == sessionId) {
                val prepended = LinkedHashMap<String, ChatItem>(page.size.coerceAtLeast(16))
                // An id already loaded keeps the existing value but stays at its earlier position
                // here, because re-putting a key keeps LinkedHashMap insertion order.
                page.forEach { prepended[it.id] = it }
                // the history-limit entry is not carried over
                items[sessionId]?.forEach { (key, value) ->
                    if (key != "history-limit") prepended[key] = value
                }
                // A new map replaces the old one, under the items lock.
                items[sessionId] = prepended
                emit(AgentEvent.Items(sessionId, prepended.values.toList(), more = true))
            }
        }
        // True only while another older page remains.
        return !(pages[sessionId] ?: "").isBlank()
    }
}
