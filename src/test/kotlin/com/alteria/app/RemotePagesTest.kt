package com.alteria.app

import android.app.Application
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.RobolectricTestRunner
import stubs.CodexStandIn
import stubs.DshStandIn
import stubs.RemoteStandIn
import stubs.RoveStandIn

/** The Remote and Rove Remote pages, opened from the home screen and used through their controls. */
@RunWith(RobolectricTestRunner::class)
class RemotePagesTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val closing = mutableListOf<AutoCloseable>()

    @After fun close() {
        closing.reversed().forEach { it.close() }
        ConnectionService.setAppVisible(true)
    }

    private fun launch() {
        runBlocking { SavedStore(File(app.filesDir, "saved.json")).write(SavedState()) }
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

    @Test fun remotePage_signInTrustAHostAndConnectItFromHome() {
        val work = folder.newFolder("work")
        val dsh = DshStandIn(listOf(work)).also { closing += it }
        val remote = RemoteStandIn(dsh.loginUrl).also { closing += it }
        val session = dsh.createSession(work.path)
        launch()
        click("Remote")
        waitFor(hasText("使用此服务"))
        field("Remote 服务").performTextReplacement(remote.url)
        click("使用此服务")
        field("邮箱").performTextInput("me@example.com")
        field("密码").performTextInput("secret")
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
        field("Mac 配对邀请").performTextInput(rove.invite())
        click("核对 Mac 身份")
        click("继续请求")
        compose.waitUntil(30_000) { DeckRuntime.current!!.state.value.let { it.connected && it.host?.transport == Transport.ROVE_REMOTE } }
        waitFor(hasText("已连接"))
        assertEquals(rove.mac.id, DeckRuntime.current!!.state.value.host!!.remoteHostId)
    }
}
