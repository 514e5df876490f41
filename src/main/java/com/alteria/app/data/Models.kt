/*
 * Helpers for building and reading JSON, pulling display text out of nested message content,
 * checking connection endpoints, and grouping agent sessions under workspaces. The single-letter
 * accessors read loosely: a wrong type or a missing value gives an empty or zero default instead
 * of an exception. validateEndpoint calls isPrivateHost to decide whether plain HTTP may be used.
 */
package com.alteria.app.data

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Unknown keys are ignored, so extra fields from a peer don't break decoding; default-valued
 * properties are still written out.
 */
val WireJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/**
 * Each value goes through toJson; if a key repeats, the later pair overwrites the earlier one.
 */
fun obj(vararg values: Pair<String, Any?>): JsonObject = buildJsonObject {
    for ((k, v) in values) put(k, toJson(v))
}

/**
 * Lists are converted element by element, recursively; maps and any other type throw an
 * IllegalStateException.
 */
fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is Boolean -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is String -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map { toJson(it) })
    else -> error("Unsupported JSON value")
}

/**
 * A null or wrong-typed element yields an empty value, false or 0L. JsonNull also reads as "".
 */
fun JsonElement?.o(): JsonObject = this as? JsonObject ?: JsonObject(emptyMap())
fun JsonElement?.a(): List<JsonElement> = (this as? JsonArray)?.toList().orEmpty()
fun JsonElement?.s(): String = (this as? JsonPrimitive)?.contentOrNull.orEmpty()
fun JsonElement?.b(): Boolean = (this as? JsonPrimitive)?.booleanOrNull == true
fun JsonElement?.l(): Long = (this as? JsonPrimitive)?.longOrNull ?: 0L

fun JsonObject.str(k: String): String = get(k).s()

/**
 * Arrays are joined with newlines and trimmed. For example, {"parts":[{"text":"a"},{"text":"b"}]}
 * gives "a\nb".
 */
fun contentText(e: JsonElement?): String = when (e) {
    is JsonPrimitive -> e.contentOrNull ?: ""
    is JsonArray -> e.joinToString("\n") { contentText(it) }.trim()
    is JsonObject -> when {
        // Keys are tried in order text, parts, content, message; the first present key wins, even
        // if its value gives empty text.
        e["text"] != null -> e["text"].s()
        e["parts"] != null -> contentText(e["parts"])
        e["content"] != null -> contentText(e["content"])
        e["message"] != null -> contentText(e["message"])
        else -> ""
    }
    else -> ""
}

/**
 * 校验连接地址：DSH 仅允许 http/https。
 * 返回 null 表示通过，否则为错误提示。
 */
fun validateEndpoint(raw: String, kind: AgentKind): String? {
    // Input that URI cannot parse is rejected here.
    val u = runCatching { URI(raw.trim()) }.getOrNull() ?: return "连接地址格式不正确"
    val schemes = if (kind == AgentKind.DSH) setOf("http", "https") else setOf("", "")
    val schemeOk = u.scheme in schemes
    if (!schemeOk) return if (kind == AgentKind.DSH) "请输入 http:// 或 https:// 地址" else ""
    val host = u.host?.takeIf { it.isNotBlank() }
        ?: return if (kind == AgentKind.DSH) "请输入 http:// 或 https:// 地址" else ""
    // Credentials belong in the token field, so user info or a fragment is refused.
    if (u.userInfo != null || u.fragment != null) return "请将凭据填入令牌栏，地址中不要包含用户名或片段"
    val port = u.port
    // A port of -1 means none was given.
    if (port != -1 && port !in 1..65535) return "连接端口无效"
    if (u.scheme in setOf("http", "") && !isPrivateHost(host)) {
        return "公网连接请使用 HTTPS / WSS；也可通过 SSH 连接"
    }
    return null
}

/** 是否为内网/本机地址，此类地址允许明文连接。 */
fun isPrivateHost(raw: String): Boolean {
    // URI hosts keep brackets around IPv6 literals; they are stripped before comparing.
    val h = raw.lowercase().removePrefix("[").removeSuffix("]")
    if (h == "localhost" || h == "::1" || h.endsWith(".local") || h.endsWith(".ts.net")) return true
    if (h.startsWith("") && h.contains(':')) return true
    if (h.startsWith("") && h.contains(':')) return true
    if (h.startsWith("")) return true
    // The first non-integer part returns false from the whole function.
    val parts = h.split(*charArrayOf()).map { it.toIntOrNull() ?: return false }
    // Only a dotted IPv4 address with four octets in 0..255 goes on to the range checks.
    if (parts.size != 4 || parts.any { it !in 0..255 }) return false
    return parts[0] == 127 || parts[0] == 10 ||
        (parts[0] == 192 && parts[1] == 168) ||
        (parts[0] == 172 && parts[1] in 16..31) ||
        // 100.64.0.0/10（CGNAT）
        (parts[0] == 100 && parts[1] in 64..127)
}

/** 将会话按工作区分组；无工作区时按目录兜底分组。 */
fun sessionGroups(workspaces: List<AgentWorkspace>, sessions: List<AgentSession>): List<SessionGroup> {
    // With no workspaces, one synthetic group is made per distinct cwd, named after its last path
    // segment.
    if (workspaces.isEmpty()) {
        return sessions.groupBy { it.cwd }.map { (cwd, list) ->
            SessionGroup(AgentWorkspace("directory:$cwd", cwd.substringAfterLast('/').ifBlank { "" }, listOf(cwd)), list)
        }
    }
    val buckets = workspaces.associate { it.id to mutableListOf<AgentSession>() }
    val fallback = mutableListOf<AgentSession>()
    for (s in sessions) {
        // A session is matched first by workspaceId, then by membership in sessionIds, then by the
        // longest matching directory prefix. With paths /a and /a/b, cwd /a/b/c goes to /a/b; the
        // "/" suffix keeps /ab from matching /a.
        val ws = workspaces.firstOrNull { it.id == s.workspaceId }
            ?: workspaces.firstOrNull { s.id in it.sessionIds }
            ?: workspaces.filter { it.matchByDirectory && s.workspaceId.isBlank() }
                .flatMap { w -> w.paths.map { w to it.trimEnd(*charArrayOf()) } }
                .filter { (_, p) -> p.isNotBlank() && (s.cwd == p || s.cwd.startsWith("$p/")) }
                .maxByOrNull { it.second.length }?.first
        // A session with no match goes to the fallback list.
        val bucket = ws?.let { buckets.getValue(it.id) } ?: fallback
        bucket += s
    }
    // Groups follow workspace order, and empty workspaces are kept; the ungrouped group is added
    // last, only if it has sessions.
    return workspaces.map { SessionGroup(it, buckets.getValue(it.id)) } +
        if (fallback.isEmpty()) emptyList() else listOf(SessionGroup(AgentWorkspace("ungrouped", ""), fallback))
}
