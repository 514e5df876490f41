/*
 * Runs the app's DeckViewModel against a DshStandIn server created for each test over two
 * temporary folders, alpha and beta, with the token T. Before the model is acquired, a host
 * profile for that server is written to saved.json, so the model's first load already contains it.
 * After releases the runtime and closes the server. The helpers connect, open a session, send the
 * draft and wait for a finished assistant reply, each by waiting on the state flow. The last tests
 * call the model's suspend functions directly with chosen generation, epoch or state values to
 * check which results are kept.
 */
package com.alteria.app

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.alteria.app.data.AgentKind
import com.alteria.app.data.HostProfile
import com.alteria.app.data.QuestionAnswer
import com.alteria.app.data.SavedState
import com.alteria.app.data.SavedStore
import com.alteria.app.data.Transport
import com.alteria.app.data.sessionGroups
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DshStandIn

/** Host test, connection, sessions, files and terminals through the app's own model against the DSH stand-in, reached directly. */
@RunWith(RobolectricTestRunner::class)
class DshTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var alpha: File
    private lateinit var dsh: DshStandIn
    private lateinit var host: HostProfile
    private lateinit var model: DeckViewModel

    @Before fun start() {
        alpha = folder.newFolder("alpha")
        // Both folders are workspaces the server offers. The token must match the profile's token
        // for login to succeed; testHost relies on this when it tries "wrong".
        dsh = DshStandIn(listOf(alpha, folder.newFolder("beta")), token = "T")
        host = HostProfile(name = "dsh", agent = AgentKind.DSH, transport = Transport.DIRECT, endpoint = dsh.url, token = "T")
        // Written before acquire so the model loads this host at start.
        runBlocking { SavedStore(File(app.filesDir, "saved.json")).write(SavedState(hosts = listOf(host))) }
        model = DeckRuntime.acquire(app)
        await { it.loaded }
    }

    @After fun stop() {
        DeckRuntime.release()
        dsh.close()
    }

    private fun await(predicate: (DeckState) -> Boolean): DeckState = runBlocking { withTimeout(20_000) { model.state.first(predicate) } }

    /**
     * Returns the first connected state; callers read sessions and workspaces from it.
     */
    private fun connect(profile: HostProfile = host) = model.connect(profile).let { await { it.connected } }

    /** Connects and opens a new session in alpha. */
    private fun openNew(): DeckState {
        connect()
        model.newSession(null, alpha.path)
        // Waits until the session is both set as current and no longer opening.
        return await { it.current != null && !it.opening }
    }

    private fun say(text: String) {
        model.setDraftText(text)
        model.send()
    }

    /**
     * Only a finished message matches, because streaming items with the same text are excluded, so
     * callers continue once the reply is complete.
     */
    private fun reply(text: String) = await { s -> s.items.any { it.role == "assistant" && it.text == text && !it.streaming } }

    @Test fun testHostCountsSessionsOrShowsLoginFailure() {
        // One session exists, so the success notice reports a count of 1.
        dsh.createSession(alpha.path)
        model.testHost(host)
        assertEquals("连接成功 · 找到 1 个会话。远端服务会继续运行。", await { !it.testing && it.notice != null }.notice)
        // A wrong token makes login fail with HTTP 401, which is reported as an error rather than
        // a notice.
        model.testHost(host.copy(token = "wrong"))
        assertEquals("DSH 登录失败（HTTP 401），请更新启动令牌", await { !it.testing && it.error != null }.error)
    }

    @Test fun connectListsGroupsSavesCookieAndReopensLastSession() {
        val first = dsh.createSession(alpha.path)
        dsh.createSession(File(folder.root, "beta").path)
        val state = connect()
        val groups = sessionGroups(state.workspaces, state.sessions)
        assertEquals(listOf("alpha" to 1, "beta" to 1), groups.map { it.workspace.title to it.sessions.size })
        // Waits for a cookie with the dsh-auth- prefix on the saved profile; this saved copy,
        // cookie included, is what the second connect uses.
        val saved = await { it.saved.hosts.single().cookie.startsWith("dsh-auth-") }.saved.hosts.single()
        model.openSession(state.sessions.first { it.id == first })
        // Opening records the session as this host's last one, keyed by host id. After
        // disconnecting and reconnecting, the model opens it again without an openSession call.
        await { it.saved.lastSessions[host.id] == first }
        model.disconnect()
        connect(saved)
        assertEquals(first, await { it.current != null }.current!!.id)
    }

    @Test fun openSessionShowsItemsAndLoadsOlderHistory() {
        val id = dsh.createSession(alpha.path)
        (1..3).forEach { dsh.prompt(id, "m$it") }
        model.openSession(connect().sessions.single())
        val opened = await { s -> !s.opening && s.items.any { it.role == "assistant" } }
        // The first page holds only the last two exchanges, so m1 and its echo are missing and
        // olderAvailable is true.
        assertTrue(opened.olderAvailable)
        assertEquals(listOf("echo: m2", "echo: m3"), opened.items.filter { it.role == "assistant" }.map { it.text })
        model.loadOlder()
        val older = await { s -> !s.olderLoading && s.items.any { it.text == "echo: m1" } }
        // The older exchange is placed before the rest in order; with nothing left, olderAvailable
        // turns false.
        assertEquals(listOf("m1", "echo: m1", "m2", "echo: m2", "m3", "echo: m3"), older.items.map { it.text })
        assertEquals(false, older.olderAvailable)
    }

    @Test fun newSessionInWorkspaceOrDirectory() {
        val beta = connect().workspaces.first { it.title == "beta" }
        // Passing a workspace ties the new session to its id; passing null with a path creates a
        // session in a plain directory.
        model.newSession(beta, beta.cwd)
        val inWorkspace = await { it.current != null && !it.opening }.current!!
        assertEquals(beta.id, inWorkspace.workspaceId)
        val elsewhere = folder.newFolder("elsewhere")
        model.newSession(null, elsewhere.path)
        val inDirectory = await { it.current?.cwd == elsewhere.path && !it.opening }.current!!
        // Both are listed once the refreshes the creations set off have settled.
        await { s -> s.sessions.map { it.id }.containsAll(listOf(inDirectory.id, inWorkspace.id)) }
    }

    @Test fun stopEndsARunningTurn() {
        openNew()
        // With this prompt the server raises an approval while the turn runs, and stop is issued
        // while it is still pending.
        say("approve:sleep 60")
        await { it.approvals.isNotEmpty() && it.current?.running == true && !it.busy }
        model.stop()
        // Stopping clears the pending approvals and ends the turn with no assistant reply.
        val stopped = await { it.approvals.isEmpty() && it.current?.running == false }
        assertTrue(stopped.items.none { it.role == "assistant" })
    }

    @Test fun approveAndAnswerAQuestion() {
        openNew()
        say("approve:ls")
        // Allowing the single pending approval lets the server finish with a reply that names the
        // command.
        model.answer(await { it.approvals.isNotEmpty() }.approvals.single(), allow = true)
        reply("approved: ls")
        say("ask:colour?")
        val question = await { s -> s.approvals.any { it.kind == "question" } }.approvals.first { it.kind == "question" }
        assertEquals("colour?", question.questions.single().text)
        // Answers are keyed by question id q1; both the selected option and the free text appear
        // in the reply.
        model.answer(question, allow = true, answers = mapOf("q1" to QuestionAnswer(listOf("yes"), "dark")))
        reply("answered: yes dark")
    }

    @Test fun chooseAModel() {
        openNew()
        // The server offers two models; choosing the second makes it the state's model.
        val models = await { it.models.size == 2 }.models
        model.chooseModel(models[1])
        assertEquals(models[1], await { it.model != null }.model)
    }

    @Test fun renameArchiveShowArchivedUnarchive() {
        val session = openNew().current!!
        // The spaces around the new title are trimmed.
        model.rename(session, " 新名字 ")
        await { s -> s.sessions.any { it.id == session.id && it.title == "新名字" } }
        model.archive(session, true)
        // Archiving the open session closes it and removes it from the active list.
        await { s -> s.current == null && s.sessions.none { it.id == session.id } }
        model.showArchived(true)
        await { s -> s.archived && s.sessions.any { it.id == session.id } }
        model.archive(session, false)
        // Unarchiving while the archived view is still on empties that list.
        await { it.sessions.isEmpty() }
        model.showArchived(false)
        await { s -> !s.archived && s.sessions.any { it.id == session.id } }
    }

    @Test fun browseOpenAndExportAFile() {
        File(alpha, "docs").mkdir()
        File(alpha, "docs/a.txt").writeText("hello file")
        openNew()
        model.listFiles("")
        // Listing the root returns only the docs directory; listing docs returns its file with a
        // path relative to the workspace root.
        assertEquals(listOf("docs"), await { !it.filesLoading && it.files.isNotEmpty() }.files.map { it.name })
        model.listFiles("docs")
        assertEquals("docs/a.txt", await { s -> !s.filesLoading && s.files.any { it.name == "a.txt" } }.files.single().path)
        model.openFile("docs/a.txt")
        assertEquals("hello file", String(await { it.fileContents != null }.fileContents!!.bytes))
        val out = File(app.cacheDir, "export.txt")
        model.export(Uri.fromFile(out))
        // Export writes the opened file's bytes to the URI; this polls until all 10 bytes of
        // "hello file" are on disk.
        runBlocking { withTimeout(20_000) { while (out.length() < 10) delay(50) } }
        assertEquals("hello file", out.readText())
        // The stream closes after the write: no error follows.
        assertNull(runBlocking { withTimeoutOrNull(2_000) { model.state.first { it.error != null } } }?.error)
    }

    @Test fun terminalRunsTypedCommands() {
        openNew()
        model.createTerminal()
        val terminal = await { it.currentTerminals.isNotEmpty() }.currentTerminals.single()
        // The input goes to the terminal's shell, and the output line hi appears in the terminal's
        // text.
        model.writeTerminal(terminal.id, "echo hi\n")
        await { s -> s.currentTerminals.any { it.text == "hi" } }
        model.closeTerminal(terminal.id)
        await { it.currentTerminals.isEmpty() }
    }

    @Test fun fileChangedWhileReadingIsRefused() {
        val log = File(alpha, "log.txt").apply { writeText("v1") }
        openNew()
        // The hook appends to the file just before the server reads it, so the file changes
        // mid-read and the app reports an error instead of showing it.
        dsh.beforeRead = { log.appendText("+") }
        model.openFile("log.txt")
        assertEquals("文件在读取期间变化", await { it.error != null }.error)
    }

    @Test fun terminalOutputGapDropsTheLinkAndReconnects() {
        openNew()
        model.createTerminal()
        val terminal = await { it.currentTerminals.isNotEmpty() }.currentTerminals.single()
        // One terminal output is dropped, leaving a gap in the stream. The app treats that as a
        // broken link, shows the reconnecting progress and connects again.
        dsh.droppedOutputs.set(1)
        model.writeTerminal(terminal.id, "echo a; sleep 1; echo b\n")
        await { it.progress == "连接已断开，正在重连…" }
        await { it.connected }
    }

    @Test fun autoConnectReconnectsTheSelectedHostAtStart() {
        connect()
        model.setAutoConnect(true)
        // Both values must be saved before the release, because the new model reads them at start.
        await { it.saved.autoConnect && it.saved.selectedId == host.id }
        DeckRuntime.release()
        model = DeckRuntime.acquire(app)
        // The new model gets no connect call, so the connection comes only from autoConnect and
        // the selected host.
        assertEquals(host.id, await { it.connected }.hostId)
    }

    @Test fun draftEditedDuringASendIsKept() {
        val state = openNew()
        model.setDraftText("edited meanwhile")
        // Calls sendSubmission directly with the state from before the edit. The edited draft text
        // must survive the send completing.
        runBlocking { model.sendSubmission(model.client!!, state.current!!, "sent", emptyList(), model.generation, {}, state.draftKey, state) }
        reply("echo: sent")
        assertEquals("edited meanwhile", model.state.value.draft.text)
    }

    @Test fun aStaleWorkspaceResultIsDropped() {
        File(alpha, "a.txt").writeText("a")
        val state = openNew()
        // An epoch one behind workspaceEpoch marks the result as stale, so it is dropped and files
        // stays empty. The same call with the current epoch stores a.txt.
        runBlocking { model.loadFilesJob(model.client!!, state.current!!.id, "", model.generation, model.workspaceEpoch - 1) }
        assertTrue(model.state.value.files.isEmpty())
        runBlocking { model.loadFilesJob(model.client!!, state.current!!.id, "", model.generation, model.workspaceEpoch) }
        assertEquals(listOf("a.txt"), model.state.value.files.map { it.name })
    }
}
