package com.alteria.app.protocol

import com.alteria.app.data.FileContents
import com.alteria.app.data.TerminalState
import com.alteria.app.data.b
import com.alteria.app.data.l
import com.alteria.app.data.o
import com.alteria.app.data.obj
import com.alteria.app.data.str
import com.alteria.app.remote.RemoteConnection
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class CodexClient(
    private val remote: RemoteConnection?,
) : AgentClient {
    /**
     * Maps a terminal id to its owning session and state.
     */
    private val terminalStates = ConcurrentHashMap<String, Pair<String, TerminalState>>()
    private val terminalScreens = ConcurrentHashMap<String, TerminalBuffer>()
    private val terminalAttachments = ConcurrentHashMap<String, String>()

    override suspend fun readFile(sessionId: String, path: String): FileContents {
        val connection = remote
        if (connection == null) {
            val file = safeWorkspacePath(root(sessionId), path)
            val result = call("fs/readFile", obj("path" to file))
            val data = result.o().str("dataBase64")
            // The limit applies to the Base64 text before decoding; Base64 is 4/3 the raw size, so
            // 24 MiB of text decodes to at most 18 MiB.
            require(data.length <= 24 * 1024 * 1024) { "文件超过 16 MiB" }
            return FileContents(path.substringAfterLast('/'), Base64.getDecoder().decode(data), mimeFor(path))
        }
        val scope = "codex:$sessionId"
        val data = ByteArrayOutputStream()
        var version = ""
        var offset = 0L
        // Reads the file in 64 KiB chunks; every chunk must carry the same version and continue at the expected offset.
        while (true) {
            val result = connection.call(
                "harness.remote.call",
                obj(
                    "endpoint" to "workspaceFiles/readBytes",
                    "payload" to obj("args" to obj("workspaceFileScopeId" to scope, "path" to path, "options" to obj("range" to obj("offset" to offset, "length" to 64 * 1024)))),
                ),
            ).o()
            require(result["ok"].b()) { result["error"].o().str("message") }
            val value = result["value"].o()
            // The first chunk fixes the version; a later chunk with another version means the file
            // changed mid-read, and the read fails.
            if (version.isBlank()) version = value.str("version") else require(version == value.str("version")) { "Failed requirement." }
            // The host's offset must equal the bytes received so far, so gaps or repeated chunks
            // are rejected.
            require(value["offset"].l() == offset) { "Failed requirement." }
            val bytes = Base64.getDecoder().decode(value.str("data"))
            // Checked before writing, so the buffer never grows past 100 MiB.
            require(data.size().toLong() + bytes.size <= 100L * 1024 * 1024) { "Failed requirement." }
            data.write(bytes)
            offset += bytes.size
            // End of file is tested before the empty-chunk check, so an empty file or an empty
            // final chunk is accepted.
            if (value["eof"].b()) return FileContents(path.substringAfterLast('/'), data.toByteArray(), mimeFor(path))
            // An empty chunk without end of file would request the same offset forever.
            require(bytes.isNotEmpty()) { "Failed requirement." }
        }
    }

    override suspend fun createTerminal(sessionId: String): TerminalState {
        val connection = remote
        val id = UUID.randomUUID().toString()
        val state = TerminalState(id, "终端")
        terminalStates[id] = sessionId to state
        terminalScreens[id] = TerminalBuffer()
        if (connection == null) {
            val root = root(sessionId)
            call("process/spawn", obj("processHandle" to id, "command" to listOf("/bin/sh", "-i"), "cwd" to root, "tty" to true, "streamStdout" to true, "streamStderr" to true)); return state
        }
        require(connection.capabilities.contains("harness.terminal.v1")) { "请在主机开启远程终端" }
        val args = obj("agentId" to "codex:$sessionId", "request" to obj("id" to id, "cols" to 80, "rows" to 24))
        val created = connection.call("harness.remote.call", obj("endpoint" to "terminal/create", "payload" to obj("args" to args))).o()
        require(created["ok"].b()) { created["error"].o().str("message") }
        // Writes send this same attachment id, tying them to the follow stream opened below.
        val attachmentId = UUID.randomUUID().toString()
        terminalAttachments[id] = attachmentId
        connection.call("harness.remote.stream.open", obj("streamId" to "codex-terminal:$id", "endpoint" to "terminal/follow", "payload" to obj("args" to obj("agentId" to "codex:$sessionId", "id" to id, "attachmentId" to attachmentId))))
        return state
    }

    override suspend fun writeTerminal(sessionId: String, terminalId: String, text: String) {
        val connection = remote
        // Only terminals this client created for the same session can be written to; unknown ids
        // fail here.
        require(terminalStates[terminalId]?.first == sessionId)
        if (connection == null) {
            call("process/writeStdin", obj("processHandle" to terminalId, "deltaBase64" to Base64.getEncoder().encodeToString(text.toByteArray()))); return
        }
        val result = connection.call("harness.remote.call", obj("endpoint" to "terminal/write", "payload" to obj("args" to obj("agentId" to "codex:$sessionId", "id" to terminalId, "attachmentId" to terminalAttachments[terminalId], "data" to text)))).o()
        require(result["ok"].b()) { result["error"].o().str("message") }
    }

}
