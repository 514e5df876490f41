package com.alteria.app.protocol

import com.alteria.app.data.AgentEvent
import com.alteria.app.data.Approval
import com.alteria.app.data.ChatItem
import com.alteria.app.data.Question
import com.alteria.app.data.TerminalState
import com.alteria.app.data.a
import com.alteria.app.data.b
import com.alteria.app.data.o
import com.alteria.app.data.obj
import com.alteria.app.data.s
import com.alteria.app.data.str
import com.alteria.app.remote.RemoteConnection
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class CodexClient(
  private val remote: RemoteConnection?,
  private val scope: CoroutineScope,
  private val socket: SocketChannel,
) : AgentClient {
  override suspend fun closeTerminal(sessionId: String, terminalId: String) {
    // Throws for an unknown terminal as well, since a missing entry yields null and null never
    // equals sessionId.
    require((terminalStates[terminalId]?.first) == sessionId)
    val r = remote
    // Without a remote connection the process is killed directly. Over a remote connection the
    // close must report ok, or require throws before any local state is dropped.
    if (r == null) call("process/kill", obj("processHandle" to terminalId))
    else require(
      b(
        o(
          r.call(
            "harness.remote.call",
            obj(
              "endpoint" to "terminal/close",
              "payload" to obj("args" to obj("agentId" to "codex:$sessionId", "id" to terminalId)),
            ),
          ),
        )["ok"],
      ),
    )
    // Local state goes only after the close succeeded. The screen buffer is dropped only when a
    // state entry existed.
    terminalStates.remove(terminalId)?.second?.let {
      emit(AgentEvent.Terminal(sessionId, it.copy(active = false)))
      terminalScreens.remove(terminalId)
    }
  }

  private fun remoteTerminalFrame(id: String, v: JsonObject) {
    val (sid, old) = terminalStates[id] ?: return
    val screen = terminalScreens[id] ?: return
    when (str(v, "type")) {
      "output" -> screen.feed(str(v, "data"))
      "snapshot" -> screen.reset(str(v, "screen"))
    }
    // Only "state" frames change the active flag, and only "running" counts as active. Output and
    // snapshot frames keep the previous flag.
    val state = old.copy(screen = screen.text(), active = if (str(v, "type") == "state") str(o(v["info"]), "state") == "running" else old.active)
    terminalStates[id] = sid to state
    emit(AgentEvent.Terminal(sid, state))
  }

  /**
   * Only the watched session's items are cached and emitted. Updates for any other session are
   * dropped, not buffered.
   */
  @Volatile private var watching: String? = null
  private val items = ConcurrentHashMap<String, LinkedHashMap<String, ChatItem>>()
  private val turns = ConcurrentHashMap<String, String>()
  private val approvals = ConcurrentHashMap<String, Pair<JsonElement, Approval>>()
  private val approvalParams = ConcurrentHashMap<String, JsonObject>()
  private val terminalStates = ConcurrentHashMap<String, Pair<String, TerminalState>>()
  private val terminalScreens = ConcurrentHashMap<String, TerminalBuffer>()

  internal fun update(sid: String, item: ChatItem) {
    // Delta handlers already hold this lock while calling update. This works because JVM monitors
    // are reentrant, and it keeps the read of the existing item and its replacement atomic.
    synchronized(items) {
      if (sid != watching) return
      items.getOrPut(sid) { LinkedHashMap() }[item.id] = item
      emit(AgentEvent.Items(sid, listOf(item)))
    }
  }

  private fun onMessage(j: JsonObject) {
    remote?.let { r ->
      val method = str(j, "method")
      val pRaw = j["params"]
      val p = o(pRaw)
      val sid = str(p, "threadId")
      // A message carrying an id is a request that expects a reply. Everything else is a
      // notification.
      if (j["id"] != null) {
        // Over a remote connection only command and file-change approvals are answered here.
        val supported = method == "item/commandExecution/requestApproval" ||
          method == "item/fileChange/requestApproval"
        if (!supported) {
          // The refusal is fire-and-forget. A failed reply is swallowed, and the error event is
          // emitted regardless.
          scope.launch { runCatching { r.call("codex.app.respond", obj("requestHandle" to j["id"], "decision" to "cancel")) } }
          emit(AgentEvent.Error("此确认类型暂不支持（$method），已拒绝；请在电脑端处理"))
          return
        }
        val qs = a(p["questions"]).map {
          val q = o(it)
          Question(str(q, "id"), str(q, "question"), a(q["options"]).map { option -> str(o(option), "label") }, isSecret = b(q["isSecret"]))
        }
        val approval = Approval(
          requestHandle = s(j["id"]),
          sessionId = sid,
          title = if (qs.isNotEmpty()) "Agent 想问你" else if (method.contains("fileChange")) "确认文件修改" else if (method.contains("permissions")) "确认本轮权限" else "确认执行命令",
          detail = str(p, "command").ifBlank { str(p, "reason").ifBlank { p.toString() } },
          kind = if (method.contains("permissions")) "permissions" else if (qs.isEmpty()) "approval" else "question",
          questions = qs,
        )
        // The raw id element is kept so a reply can echo it with its original JSON type. The map
        // key is only its string form.
        approvals[approval.requestHandle] = j.getValue("id") to approval
        approvalParams[approval.requestHandle] = p
        emit(AgentEvent.ApprovalAsked(approval))
        return
      }
      when (method) {
        "thread/started" -> { emit(AgentEvent.SessionsChanged) }
        "thread/status/changed" -> emit(AgentEvent.Running(sid, str(o(p["status"]), "type") == "active"))
        "turn/started" -> { turns[sid] = str(o(p["turn"]), "id"); emit(AgentEvent.Running(sid, true)) }
        "item/started", "item/completed" -> parseItem(o(p["item"]))?.let { update(sid, it) }
        "item/agentMessage/delta", "item/commandExecution/outputDelta", "item/reasoning/textDelta", "item/reasoning/summaryTextDelta" -> synchronized(items) {
          if (sid != watching) return@synchronized
          val id = str(p, "itemId"); val existing = items[sid]?.get(id)
          val type = if (method.contains("agentMessage")) "assistant" else "tool"
          // A delta can arrive before item/started, so a blank item is created and later replaced
          // by the completed one.
          val item = existing ?: ChatItem(id, type, "", if (type == "tool") "执行过程" else "")
          // Streamed text is capped to its most recent part.
          update(sid, item.copy(text = (item.text + str(p, "delta")).takeLast(250_000), streaming = true))
        }
        "serverRequest/resolved" -> { val id = s(p["requestId"]); approvals.remove(id); approvalParams.remove(id); emit(AgentEvent.ApprovalCleared(id)) }
        "thread/name/updated" -> emit(AgentEvent.SessionsChanged)
        "turn/completed" -> {
          turns.remove(sid)
          // A finished turn leaves nothing to approve, so every pending approval for that session
          // is cleared from the UI.
          approvals.entries.filter { it.value.second.sessionId == sid }.forEach { approvals.remove(it.key); emit(AgentEvent.ApprovalCleared(it.key)) }
          emit(AgentEvent.Running(sid, false)); emit(AgentEvent.SessionsChanged)
          val error = str(o(o(p["turn"])["error"]), "message")
          if (error.isNotBlank()) emit(AgentEvent.Error(executionError(error)))
        }
        "process/outputDelta" -> {
          val id = str(p, "processHandle"); val (session, old) = terminalStates[id] ?: return; val screen = terminalScreens[id] ?: return
          // Invalid base64 throws here. Deltas for terminals not opened by this client were
          // already ignored above.
          screen.feed(Base64.getDecoder().decode(str(p, "deltaBase64")).decodeToString())
          val state = old.copy(screen = screen.text()); terminalStates[id] = session to state; emit(AgentEvent.Terminal(session, state))
        }
        "process/exited" -> {
          // The entry is kept after exit so the final screen stays visible until closeTerminal.
          val id = str(p, "processHandle"); val (session, old) = terminalStates[id] ?: return; val state = old.copy(active = false)
          terminalStates[id] = session to state; emit(AgentEvent.Terminal(session, state))
        }
        "error" -> if (b(p["willRetry"])) emit(AgentEvent.Running(sid, true)) else emit(AgentEvent.Error(executionError(str(o(p["error"]), "message").ifBlank { "Agent 执行失败" })))
      }
      // Everything below handles the direct socket, which also accepts user-input and permission
      // requests.
      return
    }
    val method = str(j, "method"); val p = o(j["params"]); val sid = str(p, "threadId")
    if (j["id"] != null) {
      when (method) {
        "item/commandExecution/requestApproval", "item/fileChange/requestApproval", "item/tool/requestUserInput", "item/permissions/requestApproval" -> {}
        else -> {
          // -32601 is the JSON-RPC "method not found" error code.
          socket.send(obj("id" to j["id"], "error" to obj("code" to -32601, "message" to "This request requires a supported desktop client")))
          emit(AgentEvent.Error("此确认类型暂不支持（$method），已拒绝；请在电脑端处理"))
          return
        }
      }
      val qs = a(p["questions"]).map { val q = o(it); Question(str(q, "id"), str(q, "question"), a(q["options"]).map { option -> str(o(option), "label") }, isSecret = b(q["isSecret"])) }
      val approval = Approval(
        requestHandle = s(j["id"]), sessionId = sid,
        title = if (qs.isNotEmpty()) "Agent 想问你" else if (method.contains("fileChange")) "确认文件修改" else if (method.contains("permissions")) "确认本轮权限" else "确认执行命令",
        detail = str(p, "command").ifBlank { str(p, "reason").ifBlank { p.toString() } },
        kind = if (method.contains("permissions")) "permissions" else if (qs.isEmpty()) "approval" else "question",
        questions = qs,
      )
      approvals[approval.requestHandle] = j.getValue("id") to approval
      approvalParams[approval.requestHandle] = p
      emit(AgentEvent.ApprovalAsked(approval))
      return
    }
    when (method) {
      "item/agentMessage/delta", "item/commandExecution/outputDelta", "item/reasoning/textDelta", "item/reasoning/summaryTextDelta" -> synchronized(items) {
        if (sid != watching) return@synchronized; val id = str(p, "itemId"); val existing = items[sid]?.get(id)
        val type = if (method.contains("agentMessage")) "assistant" else "tool"
        val item = existing ?: ChatItem(id, type, "", if (type == "tool") "执行过程" else "")
        update(sid, item.copy(text = (item.text + str(p, "delta")).takeLast(250_000), streaming = true))
      }
      "item/started", "item/completed" -> parseItem(o(p["item"]))?.let { update(sid, it) }
      "serverRequest/resolved" -> { val id = s(p["requestId"]); approvals.remove(id); approvalParams.remove(id); emit(AgentEvent.ApprovalCleared(id)) }
      "turn/started" -> { turns[sid] = str(o(p["turn"]), "id"); emit(AgentEvent.Running(sid, true)) }
      "thread/status/changed" -> emit(AgentEvent.Running(sid, str(o(p["status"]), "type") == "active"))
      "thread/started", "thread/name/updated" -> emit(AgentEvent.SessionsChanged)
      "turn/completed" -> {
        turns.remove(sid)
        approvals.entries.filter { it.value.second.sessionId == sid }.forEach { approvals.remove(it.key); emit(AgentEvent.ApprovalCleared(it.key)) }; emit(AgentEvent.Running(sid, false))
        emit(AgentEvent.SessionsChanged)
        val error = str(o(o(p["turn"])["error"]), "message")
        if (error.isNotBlank()) emit(AgentEvent.Error(executionError(error)))
      }
      "process/outputDelta" -> {
        val id = str(p, "processHandle"); val (session, old) = terminalStates[id] ?: return; val screen = terminalScreens[id] ?: return
        screen.feed(Base64.getDecoder().decode(str(p, "deltaBase64")).decodeToString())
        val state = old.copy(screen = screen.text()); terminalStates[id] = session to state; emit(AgentEvent.Terminal(session, state))
      }
      "process/exited" -> {
        val id = str(p, "processHandle"); val (session, old) = terminalStates[id] ?: return; val state = old.copy(active = false)
        terminalStates[id] = session to state; emit(AgentEvent.Terminal(session, state))
      }
      "error" -> if (b(p["willRetry"])) emit(AgentEvent.Running(sid, true)) else emit(AgentEvent.Error(executionError(str(o(p["error"]), "message").ifBlank { "Agent 执行失败" })))
    }
  }
}
