/*
 * Opens an SSH session whose host key must match a pinned SHA-256 fingerprint, runs a shell script
 * that starts or reuses the remote agent, and forwards a free local port to the loopback address
 * that script prints. connect must run first: it sets the session that execute, officialCli and
 * close all use. It returns a copy of the profile rewritten to reach the agent directly through
 * the tunnel. A host key mismatch surfaces as HostTrustRequired carrying the key actually seen.
 * officialCli runs the Codex CLI on a further exec channel of the same session and hands each JSON
 * line of its output to a callback.
 */
package com.alteria.app.protocol

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import com.jcraft.jsch.UserInfo
import com.alteria.app.data.AgentKind
import com.alteria.app.data.HostProfile
import com.alteria.app.data.Transport
import com.alteria.app.data.WireJson
import com.alteria.app.data.a
import com.alteria.app.data.o
import com.alteria.app.data.s
import com.alteria.app.data.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

/** SSH connection that starts or reuses the remote agent and forwards a local port to it. */
class SshTunnel(private val profile: HostProfile, private val progress: (String) -> Unit) : AutoCloseable {
    /**
     * Null until connect opens it and again after close; execute dereferences it with !!, so
     * calling it before connect throws.
     */
    private var session: Session? = null
    /**
     * Zero means no forward exists, which is how close knows whether to remove one.
     */
    private var localPort = 0

    suspend fun connect(): HostProfile = withContext(Dispatchers.IO) {
        progress("正在连接 SSH…")
        val jsch = JSch()
        // Filled in by check during key exchange, so the catch below can tell a key mismatch apart
        // from other failures; stays empty if the connection fails before any key is seen.
        var observedKey = ""
        jsch.setHostKeyRepository(object : HostKeyRepository {
            override fun check(candidate: String, key: ByteArray): Int {
                observedKey = fingerprint(key)
                // NOT_INCLUDED together with StrictHostKeyChecking=yes makes JSch refuse the host,
                // and add does nothing, so no key is ever learned.
                return if (observedKey == profile.fingerprint) HostKeyRepository.OK else HostKeyRepository.NOT_INCLUDED
            }
            override fun add(hostkey: HostKey, ui: UserInfo?) {}
            override fun remove(host: String, type: String) {}
            override fun remove(host: String, type: String, key: ByteArray) {}
            override fun getKnownHostsRepositoryID(): String = "agent-deck-pinned"
            override fun getHostKey(host: String, type: String?): Array<HostKey> = emptyArray()
            override fun getHostKey(): Array<HostKey> = emptyArray()
        })
        // A key identity is added only for a non-blank key; an empty passphrase is passed as null.
        if (profile.privateKey.isNotBlank()) jsch.addIdentity("agent-deck", profile.privateKey.toByteArray(), null, profile.keyPassphrase.ifEmpty { null }?.toByteArray())
        val opened = jsch.getSession(profile.username, profile.sshHost, profile.sshPort)
        session = opened
        opened.setConfig("StrictHostKeyChecking", "yes")
        opened.setConfig("PreferredAuthentications", "publickey,password,keyboard-interactive")
        opened.setPassword(profile.password)
        // Keepalives go out every 15 s and up to two may go unanswered, so a dead link is dropped
        // instead of hanging.
        opened.serverAliveInterval = 15_000
        opened.serverAliveCountMax = 2
        opened.timeout = 15_000
        try {
            opened.connect(15_000)
        } catch (error: Exception) {
            close()
            // Only a key that was seen and differs from the pin asks for trust; every other
            // failure becomes a plain IOException.
            if (observedKey.isNotBlank() && observedKey != profile.fingerprint) throw HostTrustRequired(profile, observedKey)
            throw IOException("SSH 连接失败：${error.message}")
        }
        try {
            progress("已验证主机，正在启动或复用 ${profile.agent.label}…")
            // The 65 s limit sits above the script's own wait of 50 one-second polls.
            val output = execute(bootstrapScript(profile), 65_000)
            val line = output.lineSequence().firstOrNull { it.startsWith("AGENTDECK_URL=") } ?: throw IOException("未获取到 Agent 地址。请确认远端安装了 ${if (profile.agent == AgentKind.DSH) "DSH" else "Codex"}，并检查启动命令；日志在 ~/.agent-deck/${profile.id}/")
            val remote = URI(line.substringAfter('='))
            // URI.port is -1 when no port is given, so a URL without a port is rejected here too.
            if (remote.host !in setOf("127.0.0.1", "localhost") || remote.port !in 1..65535) throw IllegalArgumentException("远端启动返回了非本机地址")
            // Local port 0 lets a free port be chosen; the returned number is kept so close can
            // remove the forward.
            localPort = opened.setPortForwardingL("127.0.0.1", 0, "127.0.0.1", remote.port)
            progress("SSH 隧道已建立，正在认证 Agent…")
            // For DSH the token comes from the query, e.g. "token=abc&x=1" gives "abc". hostHeader
            // keeps the remote port so the agent sees its own address, not the forwarded one.
            profile.copy(
                transport = Transport.DIRECT,
                endpoint = "${if (profile.agent == AgentKind.DSH) "http" else "ws"}://127.0.0.1:$localPort",
                token = if (profile.agent == AgentKind.DSH) remote.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("token=") }?.substringAfter('=').orEmpty() else profile.token,
                password = "",
                hostHeader = "127.0.0.1:${remote.port}"
            )
        } catch (error: Exception) {
            // Any failure after the session is up, including the address check, tears down the
            // session and any forward.
            close()
            throw error
        }
    }

    /**
     * Polls until the channel closes, because exitStatus is only valid after close; withTimeout
     * throws if the script runs longer than timeoutMs. Stderr is collected but never read.
     */
    private suspend fun execute(script: String, timeoutMs: Long): String {
        val opened = session!!
        val channel = opened.openChannel("exec") as ChannelExec
        val output = ByteArrayOutputStream()
        // Quoting passes the whole multi-line script to sh -lc as a single argument.
        channel.setCommand("sh -lc ${shellQuote(script)}")
        channel.outputStream = output
        channel.setErrStream(ByteArrayOutputStream())
        try {
            channel.connect(10_000)
            withTimeout(timeoutMs) {
                while (!channel.isClosed) delay(25)
            }
            if (channel.exitStatus != 0) throw IOException("远端启动失败（退出码 ${channel.exitStatus}），请检查启动命令和工作目录")
            return output.toString("UTF-8")
        } finally {
            channel.disconnect()
        }
    }

    override fun close() {
        // runCatching lets disconnect still run when removing the forward fails.
        runCatching { if (localPort != 0) session?.delPortForwardingL(localPort) }
        session?.disconnect()
        session = null
    }

    companion object {
        /**
         * Same "SHA256:" plus unpadded Base64 form that check compares against
         * profile.fingerprint.
         */
        fun fingerprint(bytes: ByteArray): String = "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes))
        /**
         * Each ' closes the quote, emits a double-quoted ', and reopens it: it's becomes
         * 'it'"'"'s'.
         */
        fun shellQuote(text: String): String = "'${text.replace("'", "'\"'\"'")}'"

        /** Starts the agent under ~/.agent-deck/<id>, or reuses one started with the same command, and prints its AGENTDECK_URL. */
        fun bootstrapScript(p: HostProfile): String {
            // The id is placed unquoted into a path, so only letters, digits and hyphens pass.
            require(Regex("[a-zA-Z0-9-]+").matches(p.id)) { "主机编号格式无效" }
            val deck = p.agent == AgentKind.DSH
            // DSH asks for port 0 and reports its URL in its log; the other agent always listens
            // on 19452.
            val daemonArgs = if (deck) " --host 127.0.0.1 --port 0 --no-open" else " --listen ws://127.0.0.1:19452"
            val preparation = if (p.cwd.isBlank()) "" else "cd -- ${shellQuote(p.cwd)} || exit 17\n"
            val command = preparation + "exec ${p.command}$daemonArgs"
            // The hash covers cwd, command and the added arguments, so changing any of them makes
            // a running daemon mismatch, giving exit 19 instead of reuse.
            val identity = fingerprint(command.toByteArray()).substringAfter(':')
            // mkdir of lock is atomic, so a concurrent run exits 18. Reuse needs a live pid whose
            // ps start time equals the stored one, guarding against a recycled pid. Other exits:
            // 10 for an uncreatable directory, 20 for port 19452 already busy, 21 for a process
            // that died, 22 when 50 polls find no URL.
            return """
                umask 077
                D="${'$'}HOME/.agent-deck/${p.id}"
                mkdir -p "${'$'}D" || exit 10
                chmod 700 "${'$'}D"
                if ! mkdir "${'$'}D/lock" 2>/dev/null; then exit 18; fi
                trap 'rmdir "${'$'}D/lock" 2>/dev/null' EXIT HUP INT TERM
                reuse=0
                if [ -f "${'$'}D/pid" ] && [ -f "${'$'}D/command" ]; then
                  pid=${'$'}(cat "${'$'}D/pid")
                  case "${'$'}pid" in ''|*[!0-9]*) pid=0;; esac
                  if [ "${'$'}pid" -gt 0 ] && kill -0 "${'$'}pid" 2>/dev/null; then
                    actual=${'$'}(ps -p "${'$'}pid" -o lstart= 2>/dev/null)
                    expected=${'$'}(cat "${'$'}D/started" 2>/dev/null)
                    old=${'$'}(cat "${'$'}D/command")
                    if [ -n "${'$'}actual" ] && [ "${'$'}actual" = "${'$'}expected" ]; then
                      if [ "${'$'}old" = ${shellQuote(identity)} ]; then reuse=1; else exit 19; fi
                    fi
                  fi
                fi
                if [ "${'$'}reuse" = 0 ]; then
                  ${if (!deck) "if command -v lsof >/dev/null 2>&1 && lsof -iTCP:19452 -sTCP:LISTEN >/dev/null 2>&1; then exit 20; fi" else ""}
                  nohup sh -lc ${shellQuote(command)} > "${'$'}D/engine.log" 2>&1 < /dev/null &
                  pid=${'$'}!
                  printf '%s\n' "${'$'}pid" > "${'$'}D/pid"
                  ps -p "${'$'}pid" -o lstart= > "${'$'}D/started"
                  printf '%s\n' ${shellQuote(identity)} > "${'$'}D/command"
                fi
                n=0
                while [ "${'$'}n" -lt 50 ]; do
                  if ! kill -0 "${'$'}pid" 2>/dev/null; then exit 21; fi
                  ${if (deck) "url=${'$'}(sed -n 's#.*\\(http://127\\.0\\.0\\.1:[0-9]*/?token=[^[:space:]]*\\).*#\\1#p' \"${'$'}D/engine.log\" | tail -1)\nif [ -n \"${'$'}url\" ]; then printf 'AGENTDECK_URL=%s\\n' \"${'$'}url\"; exit 0; fi" else "if command -v curl >/dev/null 2>&1 && curl --max-time 1 -sf http://127.0.0.1:19452/readyz >/dev/null; then printf 'AGENTDECK_URL=ws://127.0.0.1:19452\\n'; exit 0; fi"}
                  n=${'$'}((n+1))
                  sleep 1
                done
                exit 22
            """.trimIndent()
        }

        /** Builds the shell script that runs the Codex CLI for one request; every argument is shell-quoted. */
        internal fun cliScript(profile: HostProfile, request: JsonObject): String {
            // "/opt/codex app-server" yields the executable "/opt/codex".
            val executable = profile.command.trim().removeSuffix("app-server").trim()
            require(executable.isNotBlank() && profile.command.trim().endsWith("app-server")) { "SSH Codex 启动命令应以 app-server 结尾，供 CLI 使用同一可执行文件" }
            // A blank threadId starts a new session; a non-blank one must parse as a UUID.
            val threadId = request.str("threadId").takeIf { it.isNotBlank() }?.also { require(runCatching { UUID.fromString(it) }.isSuccess) }
            // Both cwd and image paths must be absolute and free of NUL.
            val workingDirectory = request.str("cwd").also { require(it.startsWith('/') && '\u0000' !in it) }
            val pieces = mutableListOf("exec", "--sandbox", "workspace-write", "--json", "--skip-git-repo-check")
            threadId?.let { pieces += listOf("resume", it) }
            request.str("model").takeIf { it.isNotBlank() }?.let { pieces += listOf("--model", it) }
            request["images"].a().forEach { item ->
                val path = item.s()
                require(path.startsWith('/') && '\u0000' !in path)
                pieces += listOf("--image", path)
            }
            // A final "-" makes the CLI read its prompt from stdin.
            pieces += "-"
            return "cd -- ${shellQuote(workingDirectory)} || exit 17\n" +
                "unset CODEX_INTERNAL_ORIGINATOR_OVERRIDE\n" +
                "exec $executable ${pieces.joinToString(" ") { shellQuote(it) }}"
        }
    }

    /**
     * The returned object shares this tunnel's session, so connect must have succeeded, or
     * checkNotNull throws.
     */
    fun officialCli(): CodexExecution = object : CodexExecution {
        // Holds the latest channel so interrupt, called from elsewhere, can disconnect it.
        private var running: ChannelExec? = null

        override suspend fun execute(request: JsonObject, receive: (JsonObject) -> Unit): Int = withContext(Dispatchers.IO) {
            val opened = checkNotNull(session)
            val channel = opened.openChannel("exec") as ChannelExec
            running = channel
            val output = PipedOutputStream()
            // A 1 MiB pipe buffer; the reader below drains it on this coroutine while JSch writes
            // into it.
            val lines = PipedInputStream(output, 1024 * 1024)
            channel.setCommand("sh -lc ${shellQuote(cliScript(profile, request))}")
            channel.setInputStream(null)
            // The setter chooses where remote stdout goes; the getter, used below, returns a stream
            // into the remote sh's stdin.
            channel.outputStream = output
            channel.setErrStream(ByteArrayOutputStream())
            channel.connect(10_000)
            // The CLI reads its prompt from stdin; closing it (the same stream) ends the prompt.
            channel.outputStream.use { it.write(request.str("text").toByteArray()) }
            try {
                // Each non-blank line must be one JSON object; any other line throws out of
                // execute. Reading ends once the remote output stream closes.
                lines.bufferedReader().lineSequence().filter { it.isNotBlank() }.forEach { receive(WireJson.parseToJsonElement(it).o()) }
                // JSch reports the exit status only after the channel closes.
                while (!channel.isClosed) delay(25)
                channel.exitStatus
            } finally {
                channel.disconnect()
            }
        }

        // Closing the channel ends the run; execute then returns JSch's -1 for a missing status.
        override fun interrupt() { running?.disconnect() }

        // Closing the execution interrupts any run in progress.
        override fun close() = interrupt()
    }
}
