package com.alteria.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.alteria.app.data.AgentEvent
import com.alteria.app.data.AgentKind
import com.alteria.app.data.HostProfile
import com.alteria.app.data.SavedState
import com.alteria.app.data.SavedStore
import com.alteria.app.data.Transport
import com.alteria.app.data.str
import com.alteria.app.protocol.CodexClient
import com.alteria.app.protocol.CodexExecution
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.util.Base64
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CodexStandIn
import stubs.SshStandIn

@RunWith(RobolectricTestRunner::class)
class CodexTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val dir = Files.createTempDirectory("codex").toFile().canonicalFile
    private val root = File(dir, "work").apply { mkdirs() }
    private val open = mutableListOf<AutoCloseable>()
    private var model: DeckViewModel? = null

    @After fun end() {
        if (model != null) DeckRuntime.release()
        open.reversed().forEach { it.close() }
        dir.deleteRecursively()
    }

    private fun <T : AutoCloseable> T.owned() = also { open += it }

    private fun start(host: HostProfile): DeckViewModel {
        runBlocking { SavedStore(File(app.filesDir, "saved.json")).write(SavedState(hosts = listOf(host))) }
        return DeckRuntime.acquire(app).also { model = it; await { s -> s.loaded } }
    }

    private fun await(millis: Long = 20_000, predicate: (DeckState) -> Boolean): DeckState =
        runBlocking { withTimeoutOrNull(millis) { model!!.state.first(predicate) } }
            ?: model!!.state.value.let { throw AssertionError("timed out: ${it.progress} / ${it.error}") }

    /** Opens a new session in [root]. */
    private fun newSession(model: DeckViewModel) = model.newSession(null, root.path).let { await { it.current != null && !it.opening }.current!! }

    /** Sends [prompt] and waits for the agent's whole reply. */
    private fun send(model: DeckViewModel, prompt: String): DeckState {
        model.setDraftText(prompt)
        model.send()
        val reply = CodexStandIn.codexReply(prompt, "echo-1")
        return await(60_000) { s -> s.items.any { it.role == "assistant" && it.text == reply && !it.streaming } }
    }

    @Test
    fun connectsToACodexAppServerDirectly() {
        val codex = CodexStandIn(root, File(dir, "state"), token = "t6").start().owned()
        val host = HostProfile(name = "codex", agent = AgentKind.CODEX, transport = Transport.DIRECT, endpoint = "ws://127.0.0.1:${codex.port}", token = "t6")
        val model = start(host)
        model.connect(host)
        assertEquals("已连接", await { it.connected }.progress)
        newSession(model)
        val state = send(model, "hello codex world")
        assertEquals("hello codex world", state.items.first().text)
    }

    @Test
    fun codexOverSshRunsTurnsThroughTheCli() {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val ssh = SshStandIn(File(dir, "home"), "dev", userKey = keys.public).start().owned()
        val codex = SshStandIn.launcher(File(dir, "bin"), "codex", "stubs.CodexStandIn")
        val pem = "-----BEGIN PRIVATE KEY-----\n${Base64.getMimeEncoder().encodeToString(keys.private.encoded)}\n-----END PRIVATE KEY-----\n"
        val host = HostProfile(agent = AgentKind.CODEX, sshHost = "127.0.0.1", sshPort = ssh.port, username = "dev", privateKey = pem,
            fingerprint = ssh.fingerprint, command = "${codex.path} app-server", cwd = root.path)
        val model = start(host)
        model.connect(host)
        assertEquals("SSH · 已加密连接", await(90_000) { it.connected }.progress)
        val fresh = newSession(model)
        val state = send(model, "hello over ssh")
        val replacement = state.current!!.id
        assertNotEquals(fresh.id, replacement)
        assertEquals(replacement, model.sessionReplacements[fresh.id])
        await { s -> s.sessions.any { it.id == replacement && it.title == "hello over ssh" } }
    }

    @Test
    fun aRepeatedPageCursorAbortsTheListing() {
        val codex = object : CodexStandIn(root, File(dir, "state")) {
            override fun nextCursor(next: Int, total: Int) = "again"
        }.start().owned()
        val client = CodexClient(HostProfile(agent = AgentKind.CODEX, transport = Transport.DIRECT, endpoint = "ws://127.0.0.1:${codex.port}")).owned()
        val error = runBlocking { client.connect(); runCatching { client.sessions() }.exceptionOrNull() }
        assertEquals("Codex 返回了重复分页游标，请刷新重试", error?.message)
    }

    @Test
    fun aCliThreadReplacesAFreshThreadWithItsNameAndProjectButNotAResumedOne() {
        File(root, "app").mkdirs()
        val codex = CodexStandIn(root, File(dir, "state")).start().owned()
        var resumes = true
        // The CLI in-process; with resumes = false it starts a new thread even when asked to resume.
        val cli = object : CodexExecution {
            override suspend fun execute(request: JsonObject, receive: (JsonObject) -> Unit): Int {
                val resume = request.str("threadId").takeIf { resumes && it.isNotBlank() }?.let { listOf("resume", it) }.orEmpty()
                val out = ByteArrayOutputStream()
                val status = CodexStandIn.cli(listOf("exec", "--json") + resume + "-", codex.threads, File(request.str("cwd")), request.str("text").byteInputStream(), PrintStream(out))
                out.toString().lines().filter { it.isNotBlank() }.forEach { receive(Json.parseToJsonElement(it).jsonObject) }
                return status
            }
            override fun interrupt() {}
            override fun close() {}
        }
        val client = CodexClient(HostProfile(agent = AgentKind.CODEX, transport = Transport.DIRECT, endpoint = "ws://127.0.0.1:${codex.port}"), execution = cli).owned()
        runBlocking {
            withTimeout(20_000) {
                client.connect()
                val fresh = client.createInWorkspace(File(root, "app").path, client.workspaces().single())
                client.rename(fresh.id, "named")
                client.send(fresh.id, "one two")
                val replaced = client.events.filterIsInstance<AgentEvent.SessionReplaced>().first()
                assertEquals(listOf(fresh.id, "named"), listOf(replaced.previousId, replaced.session.title))
                client.events.first { it is AgentEvent.Running && !it.running }
                val thread = codex.threads.get(replaced.session.id)
                assertEquals(listOf("named", "project-app"), listOf(thread.str("name"), thread.str("projectId")))
                delay(300) // the finished run's job ends just after its last event
                resumes = false
                client.send(replaced.session.id, "three")
                assertEquals("CLI 续接到了其他会话", client.events.filterIsInstance<AgentEvent.Error>().first().message)
            }
        }
    }
}
