package com.alteria.app.protocol

import com.alteria.app.data.AgentEvent
import com.alteria.app.data.ChatItem
import com.alteria.app.data.a
import com.alteria.app.data.contentText
import com.alteria.app.data.o
import com.alteria.app.data.str
import com.alteria.app.remote.RemoteConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient

class CodexClient(
  private val remote: RemoteConnection?,
  private val execution: CodexExecution?,
  private val queue: Channel<AgentEvent>,
  private val scope: CoroutineScope,
  private val http: OkHttpClient,
  private val socket: SocketChannel,
) : AgentClient {

  // Replaces the "official clients only" refusal with a readable explanation.
  private fun executionError(message: String): String =
    if (message.contains("This account only allows Codex official clients", ignoreCase = true))
      "电脑 Codex 的模型服务拒绝请求（403）：该账户仅允许官方 Codex 客户端，请检查电脑端服务配置"
    else message

  /**
   * Releases everything this client holds. Execution and remote are skipped when null, and the
   * client cannot be reused afterwards.
   */
  override fun close() {
    execution?.close()
    remote?.close()
    scope.cancel()
    socket.close()
    queue.close()
    // Shutting down the dispatcher means this OkHttpClient can no longer run new calls, so it must
    // not be shared with anything still in use.
    http.dispatcher.executorService.shutdown()
    http.connectionPool.evictAll()
  }

  companion object {
    /**
     * Returns null for item types it does not recognise. Only a commandExecution with status
     * "inProgress" is marked as streaming.
     */
    fun parseItem(j: JsonObject): ChatItem? {
      val id = str(j, "id"); val st = str(j, "status")
      return when (str(j, "type")) {
        "userMessage" -> ChatItem(id, "user", contentText(j["content"]))
        "agentMessage" -> ChatItem(id, "assistant", str(j, "text"))
        "commandExecution" -> ChatItem(id, "tool", str(j, "command") + "\n" + str(j, "aggregatedOutput"), "执行命令", st, st == "inProgress")
        "fileChange" -> ChatItem(id, "tool", a(j["changes"]).joinToString("\n\n") { str(o(it), "path") + "\n" + str(o(it), "diff") }, "文件改动", st)
        "mcpToolCall", "dynamicToolCall" -> ChatItem(id, "tool", (j["arguments"]?.toString() ?: "") + "\n" + (j["result"]?.toString() ?: ""), str(j, "tool").ifBlank { "工具调用" }, st)
        "plan" -> ChatItem(id, "tool", str(j, "text"), "执行计划", st)
        "reasoning" -> ChatItem(id, "tool", (a(j["summary"]) + a(j["content"])).joinToString("\n") { contentText(it) }, "思考过程", st)
        else -> null
      }
    }

    internal fun cliItem(j: JsonObject, turn: String, streaming: Boolean): ChatItem? {
      // Prefixing the turn keeps ids unique across turns. For example, turn "t1" and id "item_0"
      // give "cli-t1-item_0".
      val id = "cli-$turn-${str(j, "id")}"; val s = str(j, "status")
      return when (str(j, "type")) {
        "agent_message" -> ChatItem(id, "assistant", str(j, "text"), streaming = streaming)
        "command_execution" -> ChatItem(id, "tool", str(j, "command") + "\n" + str(j, "aggregated_output"), "执行命令", s, streaming)
        "reasoning" -> ChatItem(id, "tool", str(j, "text"), "思考过程", s, streaming)
        "todo_list" -> ChatItem(id, "tool", a(j["items"]).joinToString("\n") { str(o(it), "text") }, "执行计划", s, streaming)
        "mcp_tool_call" -> ChatItem(id, "tool", j["result"].toString(), str(j, "tool").ifBlank { "工具调用" }, s, streaming)
        "file_change" -> ChatItem(id, "tool", a(j["changes"]).joinToString("\n") { str(o(it), "path") }, "文件改动", s, streaming)
        else -> null
      }
    }
  }
}
