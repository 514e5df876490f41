package com.alteria.app.protocol

import com.alteria.app.data.AgentEvent
import com.alteria.app.data.AgentSession
import com.alteria.app.data.AgentWorkspace
import com.alteria.app.data.Approval
import com.alteria.app.data.ChatItem
import com.alteria.app.data.a
import com.alteria.app.data.l
import com.alteria.app.data.o
import com.alteria.app.data.obj
import com.alteria.app.data.s
import com.alteria.app.data.str
import com.alteria.app.remote.RemoteConnection
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 基于 Codex app-server 的 AgentClient 实现。
 */
class CodexClient(
    /** 本机直连时为 null。 */
    private val remote: RemoteConnection? = null,
) : AgentClient {

    // sessionId -> (itemId -> ChatItem)，保持插入顺序。
    internal val items = ConcurrentHashMap<String, LinkedHashMap<String, ChatItem>>()

    /** sessionId -> 进行中的 turn id。 */
    internal val turns = ConcurrentHashMap<String, String>()

    /** 待处理的审批：(原始 JSON, Approval)。 */
    private val approvals = ConcurrentHashMap<String, Pair<JsonElement, Approval>>()

    // 当前正在 watch 的 sessionId。
    @Volatile
    internal var watching: String? = null

    /** sessionId -> 最近一次 thread/turns/list 返回的 nextCursor。 */
    private val pages = ConcurrentHashMap<String, String>()

    /** 本 app 新建的 thread（仅本机直连时记录）。 */
    internal val freshThreads = ConcurrentHashMap<String, JsonObject>()
    private val archivedFresh = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    private val resumedThreads = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    // ===== 会话 =====

    private suspend fun listSessions(archived: Boolean): List<AgentSession> {
        val params = obj(
            "limit" to 100,
            "archived" to archived,
            "sortKey" to "updated_at",
            "sourceKinds" to listOf("cli", "exec", "vscode", "appServer"),
            "modelProviders" to emptyList<String>(),
        )
        val imported = paged("thread/list", params).map { parseSession(o(it)) }
        // A fresh thread counts as archived only when its id is in archivedFresh.
        val pending = freshThreads.values
            .filter { archivedFresh.contains(str(it, "id")) == archived }
            .map { parseSession(it) }
        // 同一 thread 两边都有时，以 thread/list 的结果为准。
        return (imported + pending).distinctBy(AgentSession::id).sortedByDescending(AgentSession::updatedAt)
    }

    internal fun parseSession(t: JsonObject): AgentSession {
        val id = str(t, "id")
        // name 可选；未命名 thread 以 preview 做标题。
        val name = str(t, "name").ifBlank { str(t, "preview").take(70).ifBlank { "新对话" } }
        val status = str(o(t["status"]), "type")
        return AgentSession(
            id = id,
            name = name,
            directory = str(t, "cwd"),
            running = status == "active",
            updatedAt = l(t["updatedAt"]) * 1000,
            projectId = str(t, "projectId"),
        )
    }

    override suspend fun create(cwd: String): AgentSession = createThread(cwd, null)

    override suspend fun createInWorkspace(cwd: String, workspace: AgentWorkspace): AgentSession {
        val id = workspace.id
        // "directory:" 前缀和 "ungrouped" 不对应 projectId。
        return createThread(cwd, if (id.startsWith("directory:") || id == "ungrouped") null else id)
    }

    private suspend fun createThread(cwd: String, projectId: String?): AgentSession {
        val params = buildJsonObject {
            if (cwd.isNotBlank()) put("cwd", cwd)
            if (projectId != null) put("projectId", projectId)
            put("approvalPolicy", "on-request")
            put("sandbox", "workspace-write")
        }
        val thread = o(o(call("thread/start", params))["thread"])
        // Only local threads are kept in the fresh-thread record.
        if (remote == null) {
            freshThreads[str(thread, "id")] = thread
            resumedThreads.add(str(thread, "id"))
        }
        return parseSession(thread)
    }

    // ===== watch / item 流 =====
    override suspend fun watch(sessionId: String) {
        if (remote != null) { watchRemote(sessionId); return }
        synchronized(items) { watching = sessionId; items.remove(sessionId) }  // 切换会话并丢弃之前积累的 item

        // 本 app 新建的 thread 直接用本地记录，否则用 thread/read 读取。
        val freshThread = freshThreads[sessionId]
        // Read without turns; only the status is needed from it.
        val thread = freshThread ?: o(o(call(
            "thread/read",
            obj("threadId" to sessionId, "includeTurns" to false),
        ))["thread"])
        // A thread created here has no earlier turns to load.
        val (history, hasMore) = if (freshThread != null) emptyList<JsonElement>() to false
        else try {
            val page = o(call(
                "thread/turns/list",
                obj("threadId" to sessionId, "limit" to 50, "sortDirection" to "desc", "itemsView" to "full"),
            ))
            val more = s(page["nextCursor"]).isNotBlank()
            // A blank cursor is stored too, marking that no older page exists.
            pages[sessionId] = s(page["nextCursor"])
            // Turns arrive newest first and are reversed so items stay in chronological order.
            a(page["data"]).reversed() to more
        } catch (e: RpcException) {
            // -32601：JSON-RPC 的 method not found
            if (e.code != -32601 && e.message?.contains("unsupported", ignoreCase = true) != true) throw e
            // Fallback loads every turn in one read, so no history-limit notice is shown.
            a(o(o(call(
                "thread/read",
                obj("threadId" to sessionId, "includeTurns" to true),
            ))["thread"])["turns"]) to false
        }
        if (watching != sessionId) return  // 加载期间已切换到其他会话

        val fresh = LinkedHashMap<String, ChatItem>()
        // Inserted first so the notice stays at the top of the ordered map.
        if (hasMore) fresh["history-limit"] = ChatItem("history-limit", "notice", "显示最近 50 轮对话；完整历史保留在电脑上")
        for (te in history) {
            val turn = o(te)
            // Only sets an in-progress turn; finished turns never clear an existing entry.
            if (str(turn, "status") == "inProgress") turns[sessionId] = str(turn, "id")
            for (ie in a(turn["items"])) parseItem(o(ie))?.let { fresh[it.id] = it }
        }
        synchronized(items) {
            // Merging after history means a live item with the same id replaces its history copy
            // but keeps the history position; new live ids go at the end.
            items[sessionId]?.forEach { (id, item) -> fresh[id] = item }  // 读取期间收到的实时 item 优先
            items[sessionId] = fresh
            // Emitting inside the lock stops another writer from changing this session's map
            // between the store and the reset event.
            emit(AgentEvent.Items(sessionId, fresh.values.toList(), isReset = true))
        }
        emit(AgentEvent.Running(sessionId, str(o(thread["status"]), "type") == "active"))
        // Pending approvals for this session are sent again after the reset.
        approvals.values.filter { it.second.sessionId == sessionId }.forEach { emit(AgentEvent.ApprovalAsked(it.second)) }
    }
}
