package com.alteria.app.protocol

import com.alteria.app.data.AgentEvent
import com.alteria.app.data.AgentModel
import com.alteria.app.data.Approval
import com.alteria.app.data.ChatItem
import com.alteria.app.data.QuestionAnswer
import com.alteria.app.data.a
import com.alteria.app.data.b
import com.alteria.app.data.o
import com.alteria.app.data.obj
import com.alteria.app.data.s
import com.alteria.app.data.str
import com.alteria.app.remote.RemoteConnection
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// 与本机 Codex App 服务通信：默认直连本机 Unix Socket；远程模式改走连接器的 codex.app.* 桥接。
// watch 订阅线程推送，投影后的 ChatItem 通过 emit 事件流发出；
// 这里的 internal 字段只承担运行态并发存储。
class CodexClient(private val remote: RemoteConnection? = null) : AgentClient {
    private val socket = SocketChannel(java.io.File("/data/data/com.termux/files/usr/tmp/codex-app-server.sock"))
    private val approvalParams = java.util.concurrent.ConcurrentHashMap<String, JsonObject>()

    internal val items = java.util.concurrent.ConcurrentHashMap<String, LinkedHashMap<String, ChatItem>>()   // sessionId -> itemId -> item
    internal val turns = java.util.concurrent.ConcurrentHashMap<String, String>()      // sessionId -> turnId
    private val approvals = java.util.concurrent.ConcurrentHashMap<String, Pair<JsonElement, com.alteria.app.data.Approval>>() // approvalId -> (rawRequestId, 审批)
    @Volatile
    internal var watching: String? = null // 当前订阅的对话，只接收它的推送
    private var remoteStream: String = "" // 计算机侧 bridge 的 stream 标识，与 watching 成对出现。
    private val pages = java.util.concurrent.ConcurrentHashMap<String, String>() // sessionId -> 可重复读取最早游标。
    internal val freshThreads = ConcurrentHashMap<String, JsonObject>() // sessionId -> 新建线程的元数据
    private val archivedFresh: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    internal val selected = ConcurrentHashMap<String, AgentModel>()

    override suspend fun answerSelections(approval: com.alteria.app.data.Approval, allow: Boolean, answers: Map<String, QuestionAnswer>) {
        val pend = approvals[approval.id] ?: throw IllegalStateException("这条请求已结束，请刷新会话")
        require(pend.second.sessionId == approval.sessionId)
        val result = when {
            // Each question gets its selected options plus a non-blank custom answer, e.g. ["A"]
            // with custom "x" gives ["A", "x"]; a refusal sends empty lists.
            approval.kind == "question" -> obj("answers" to kotlinx.serialization.json.JsonObject(approval.questions.associate { question ->
                question.id to obj("answers" to if (allow) answers[question.id]?.let { it.selected + listOfNotNull(it.custom.ifBlank { null }) }.orEmpty() else emptyList<String>())
            }))
            // Allowing echoes the requested permissions back; refusing grants an empty set, scoped
            // to this turn.
            approval.kind == "permissions" -> obj("permissions" to if (allow) approvalParams[approval.id]?.get("permissions").o() else obj(), "scope" to "turn")
            else -> obj("decision" to if (allow) "accept" else "decline")
        }
        if (remote != null) remote.call("codex.app.respond", obj("requestHandle" to pend.first, "decision" to if (allow) "accept" else "decline"))
        else socket.send(obj("id" to pend.first, "result" to result))
        // Cleared only after sending, so a failed send leaves the request pending and answerable
        // again.
        approvals.remove(approval.id); approvalParams.remove(approval.id)
        emit(AgentEvent.ApprovalCleared(approval.id))
    }

    internal suspend fun call(method: String, params: JsonObject = obj()): JsonElement = if (remote == null) socket.call(method, params) else remote.call(
        "codex.app.call",
        // 这些执行参数不能从手机远程进入本机 Codex。
        obj("method" to method, "params" to if (method in setOf("thread/start", "thread/resume")) kotlinx.serialization.json.JsonObject(params.filterKeys { it !in setOf("approvalPolicy", "sandbox", "excludeTurns") }) else params)
    )

    private suspend fun watchRemote(sid: String) {
        // Setting watching and clearing items under one lock keeps pushes for the old session from
        // landing in the new one's map.
        synchronized(items) { watching = sid; items.remove(sid) }
        // A failed close of the previous stream is ignored so the new stream still opens.
        if (remoteStream.isNotBlank()) runCatching { remote!!.call("codex.app.stream.close", obj("streamId" to remoteStream)) }
        remoteStream = java.util.UUID.randomUUID().toString()
        remote!!.call("codex.app.stream.open", obj("streamId" to remoteStream, "threadId" to sid))
        val thread = call("thread/read", obj("threadId" to sid, "includeTurns" to false)).o()["thread"].o()
        val history = call("dsh/sessionHistory", obj("threadId" to sid, "maxMessages" to 100)).o()
        // The calls above suspend, so another watch may have taken over meanwhile; a stale result
        // is dropped instead of overwriting the newer session.
        if (watching != sid) return
        val streamed = DshHistory.project(history["records"].a()).associateBy { it.id }
        val merged = LinkedHashMap(streamed)
        // Items pushed by the stream since the clear at subscribe time replace history entries
        // with the same id, so live updates win over the snapshot.
        synchronized(items) { items[sid]?.let { merged.putAll(it) }; items[sid] = merged }
        if (history.str("activeTurnId").isNotBlank()) turns[sid] = history.str("activeTurnId")
        // The earliest record's seq becomes the cursor for older pages; an empty string means no
        // more history.
        pages[sid] = if (history["hasMore"].b()) history["records"].a().firstOrNull().o()["event"].o()["seq"].s() else ""
        emit(AgentEvent.Items(sid, merged.values.toList(), replace = true))
        emit(AgentEvent.Running(sid, thread["status"].o().str("type") == "active"))
    }

    override suspend fun rename(sessionId: String, title: String) {
        // For threads in freshThreads, only the local metadata is renamed and no server call is
        // made.
        freshThreads[sessionId]?.let { freshThreads[sessionId] = JsonObject(it + ("name" to JsonPrimitive(title))) }
            ?: call("thread/name/set", obj("threadId" to sessionId, "name" to title))
        emit(AgentEvent.SessionsChanged)
    }
    override suspend fun archive(sessionId: String, archived: Boolean) {
        if (freshThreads.containsKey(sessionId)) {
            if (archived) archivedFresh.add(sessionId) else archivedFresh.remove(sessionId)
        } else call(if (archived) "thread/archive" else "thread/unarchive", obj("threadId" to sessionId))
        emit(AgentEvent.SessionsChanged)
    }

}
