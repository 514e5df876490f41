package com.alteria.app

import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alteria.app.data.HostProfile
import com.alteria.app.data.SavedState
import com.alteria.app.data.SavedStore
import com.alteria.app.data.Transport
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CodexStandIn
import stubs.DshStandIn
import stubs.RemoteStandIn
import stubs.RoveStandIn
import stubs.SshStandIn

/**
 * Records an update check as just done, so MainActivity's start does not reach for the app's fixed
 * update address (updates are tested against their stand-in in UpdateTest).
 */
internal fun Application.noUpdateCheckDue() {
    val now = System.currentTimeMillis()
    getSharedPreferences("rove_updates_v1", android.content.Context.MODE_PRIVATE).edit()
        .putLong("lastAttempt", now).putLong("lastSuccess", now).putInt("checkedVersion", 4).commit()
}

/** Each screen opened from the app's start, its main control used, its result seen. */
@RunWith(RobolectricTestRunner::class)
class DeckAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val closing = mutableListOf<AutoCloseable>()

    @After fun close() {
        closing.reversed().forEach { it.close() }
        // A host still connected when the activity stopped is held for ConnectionService: let it go.
        ConnectionService.setAppVisible(true)
    }

    private fun launch(vararg hosts: HostProfile) {
        runBlocking { SavedStore(File(app.filesDir, "saved.json")).write(SavedState(hosts = hosts.toList())) }
        app.noUpdateCheckDue()
        closing += ActivityScenario.launch(MainActivity::class.java)
    }

    private fun waitFor(matcher: SemanticsMatcher, millis: Long = 20_000) =
        compose.waitUntil(millis) { compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = waitFor(hasText(text)).also { compose.onAllNodes(hasText(text))[0].performClick() }

    /** Clicks the enabled control showing [text] on a scrolling page, once it is scrolled into view. */
    private fun scrollClick(text: String) {
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(text) and isEnabled())[0].performScrollTo().performClick()
    }

    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    private fun type(label: String, text: String) = field(label).performTextInput(text)

    /** Connects to the DSH stand-in (with one session in [work]) and opens that session. */
    private fun openSession(work: File) {
        val dsh = DshStandIn(listOf(work)).also { closing += it }
        dsh.createSession(work.path)
        launch(HostProfile(name = "本机", transport = Transport.DIRECT, endpoint = dsh.url, token = dsh.token))
        click("本机")
        click("新对话")
        waitFor(hasText("发送"))
    }

    @Test fun homeAndEditor_addAHostAfterItsValidationMessage() {
        launch()
        click("添加主机")
        click("直连")
        click("保存")
        waitFor(hasText("请输入 http:// 或 https:// 地址"))
        compose.onNode(hasContentDescription("关闭")).performClick()
        type("名称", "书房")
        type("连接地址", "http://127.0.0.1:9")
        click("保存")
        compose.waitUntil(10_000) { DeckRuntime.current!!.state.value.let { it.editing == null && it.saved.hosts.isNotEmpty() } }
        // Back on the home screen, the saved host is listed.
        waitFor(hasText("http://127.0.0.1:9"))
        assertEquals("书房", DeckRuntime.current!!.state.value.saved.hosts.single().name)
    }

    @Test fun trustDialog_showsTheSshFingerprintAndConnectsOnceTrusted() {
        val work = folder.newFolder("work")
        val ssh = SshStandIn(folder.newFolder("home"), "dev", password = "pw").start().also { closing += it }
        val dsh = SshStandIn.launcher(folder.newFolder("bin"), "dsh", "stubs.DshStandInKt")
        launch(HostProfile(name = "ssh", sshHost = "127.0.0.1", sshPort = ssh.port, username = "dev", password = "pw", command = dsh.path, cwd = work.path))
        click("ssh")
        waitFor(hasText(ssh.fingerprint), 60_000)
        click("信任并继续")
        waitFor(hasText("SSH · 已加密连接"), 90_000)
        val state = DeckRuntime.current!!.state.value
        assertEquals(ssh.fingerprint, state.saved.hosts.single().fingerprint)
        assertEquals(listOf(work.path), state.workspaces.flatMap { it.paths })
    }

    @Test fun session_sendsAMessageAndShowsTheReply() {
        openSession(folder.newFolder("work"))
        type("消息", "你好")
        click("发送")
        waitFor(hasText("echo: 你好"))
        assertEquals("", DeckRuntime.current!!.state.value.draft.text)
    }

    @Test fun files_browseAndOpenAFile() {
        val work = folder.newFolder("work").apply { resolve("notes.txt").writeText("第一行") }
        openSession(work)
        click("文件")
        click("notes.txt")
        waitFor(hasText("第一行"))
    }

    @Test fun terminals_openTypeAndSeeOutput() {
        openSession(folder.newFolder("work"))
        click("终端")
        click("新终端")
        waitFor(hasText("输入"))
        // ESC ( B (a three-byte character-set selection, as colored output ends with) shows nothing.
        type("输入", "printf '\\033(Bterminal-%s\\n' $((6*7))")
        click("发送")
        compose.waitUntil(20_000) { DeckRuntime.current!!.state.value.currentTerminals.any { "terminal-42" in it.text } }
        assertEquals(listOf("terminal-42"), DeckRuntime.current!!.state.value.currentTerminals.map { it.text.trim() })
    }

    @Test fun background_serviceNotifiesAnApprovalAndItsTapOpensTheSession() {
        openSession(folder.newFolder("work"))
        val model = DeckRuntime.current!!
        val session = model.state.value.current!!
        (closing.last() as ActivityScenario<*>).moveToState(Lifecycle.State.CREATED)
        val started = shadowOf(app).nextStartedService
        assertEquals(ConnectionService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(ConnectionService::class.java, started).create()
        model.setDraftText("approve:ls")
        model.send()
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun tap() = manager.allNotifications.map { shadowOf(it.contentIntent).savedIntent }.firstOrNull { it.hasExtra("sessionId") }
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); tap() != null }
        val tap = tap()!!
        assertEquals(session.id, tap.getStringExtra("sessionId"))
        model.closeSession()
        val opened = ActivityScenario.launch<MainActivity>(tap).also { closing += it }
        compose.waitUntil(20_000) { model.state.value.current?.id == session.id }
        // Recreated (say, rotated) after the user left the session, the activity opens it no more.
        model.closeSession()
        opened.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, model.state.value.current)
        service.destroy()
    }

    @Test fun settings_themeIsChosenAndKeptAndDisconnectReachedWhileConnected() {
        val dsh = DshStandIn(listOf(folder.newFolder("work"))).also { closing += it }
        launch(HostProfile(name = "本机", transport = Transport.DIRECT, endpoint = dsh.url, token = dsh.token))
        waitFor(hasContentDescription("设置"))
        compose.onNode(hasContentDescription("设置")).performClick()
        click("深色")
        compose.waitUntil(10_000) { DeckRuntime.current!!.state.value.saved.theme == "dark" }
        compose.onNode(hasContentDescription("返回")).performClick()
        // Connected, the sessions page opens the same Settings, whose 断开连接 leads back home.
        click("本机")
        compose.waitUntil(20_000) { DeckRuntime.current!!.state.value.connected }
        waitFor(hasContentDescription("设置"))
        compose.onNode(hasContentDescription("设置")).performClick()
        click("断开连接")
        waitFor(hasText("添加主机"))
        val state = DeckRuntime.current!!.state.value
        assertEquals(false to "", state.connected to state.hostId)
    }

    @Test fun remotePage_signInTrustAHostAndConnectItFromHome() {
        val work = folder.newFolder("work")
        val dsh = DshStandIn(listOf(work)).also { closing += it }
        val remote = RemoteStandIn(dsh.loginUrl).also { closing += it }
        val session = dsh.createSession(work.path)
        launch()
        // The page loads the selected server's providers as it opens: point it at the stand-in
        // first, not at the app's default address.
        compose.waitUntil(10_000) { DeckRuntime.current?.state?.value?.loaded == true }
        DeckRuntime.current!!.setRemoteServer(remote.url)
        click("Remote")
        waitFor(hasText("浏览器登录"))
        type("邮箱", "me@example.com")
        type("密码", "secret")
        scrollClick("登录")
        scrollClick("工作站")
        waitFor(hasText("核对主机身份"))
        click("信任并保存")
        compose.waitUntil(20_000) { DeckRuntime.current!!.state.value.saved.hosts.any { it.transport == Transport.REMOTE } }
        compose.onNode(hasContentDescription("返回")).performClick()
        click("工作站")
        // The relay's progress text stays on the sessions page once connected.
        compose.waitUntil(20_000) { DeckRuntime.current!!.state.value.connected }
        waitFor(hasText("Relay · 已加密连接"))
        assertEquals(listOf(session), DeckRuntime.current!!.state.value.sessions.map { it.id })
    }

    @Test fun rovePage_pastedInvitationIsConfirmedPairedAndConnected() {
        val codex = CodexStandIn(folder.newFolder("mac"), folder.newFolder("codex")).start().also { closing += it }
        val rove = RoveStandIn(codex).also { closing += it }
        launch()
        click("Rove Remote")
        waitFor(hasText("Mac 配对邀请"))
        type("Mac 配对邀请", rove.invite())
        click("核对 Mac 身份")
        click("继续请求")
        compose.waitUntil(30_000) { DeckRuntime.current!!.state.value.let { it.connected && it.host?.transport == Transport.ROVE_REMOTE } }
        waitFor(hasText("已连接"))
        assertEquals(rove.mac.id, DeckRuntime.current!!.state.value.host!!.remoteHostId)
    }
}
