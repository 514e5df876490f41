/*
 * Tests pairing with a Mac through RoveStandIn, which is built on a CodexStandIn and the DSH
 * server's login URL. From an invite, the model pairs, saves a Rove host profile and connects over
 * the Rove link. The fixtures start for each test instance; After releases the runtime first and
 * then closes them. The tests cover a Codex pairing that is then forgotten, a DSH pairing used to
 * chat, and an approval by a different Mac being refused.
 */
package com.alteria.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.alteria.app.data.AgentKind
import com.alteria.app.data.Transport
import com.alteria.app.remote.roveFingerprint
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CodexStandIn
import stubs.DshStandIn
import stubs.RoveStandIn

@RunWith(RobolectricTestRunner::class)
class RoveTest {
    private val codex = CodexStandIn(Files.createTempDirectory("mac").toFile(), Files.createTempDirectory("codex").toFile()).start()
    private val work = Files.createTempDirectory("work").toFile()
    private val dsh = DshStandIn(listOf(work))
    private val rove = RoveStandIn(codex, dsh.loginUrl)
    private val model = DeckRuntime.acquire(ApplicationProvider.getApplicationContext<Application>())

    @After fun release() { DeckRuntime.release(); rove.close(); codex.close(); dsh.close() }

    private fun await(predicate: (DeckState) -> Boolean): DeckState = runBlocking { withTimeout(20_000) { model.state.first(predicate) } }

    @Test
    fun pairedHostConnectsAndIsForgotten() {
        await { it.loaded }
        // pairRove takes the invite and an agent kind; the agent kind ends up on the saved
        // profile.
        model.pairRove(rove.invite(), AgentKind.CODEX)
        // The phone shows the fingerprint the Mac's user compares with the claim.
        val shown = await { it.rovePhoneFingerprint.isNotBlank() }.rovePhoneFingerprint
        // The shown value must equal roveFingerprint of the identity the phone claimed, so both
        // sides compute the same fingerprint.
        assertEquals(roveFingerprint(rove.claimedIdentity()), shown)
        val host = await { it.saved.hosts.isNotEmpty() }.saved.hosts.single()
        // Transport, agent, Mac id, Mac identity and endpoint are compared together in one list.
        assertEquals(listOf(Transport.ROVE_REMOTE, AgentKind.CODEX, rove.mac.id, rove.mac.identity, rove.url), listOf(host.transport, host.agent, host.remoteHostId, host.remoteIdentity, host.endpoint))
        // Paired, the app connects to the Mac's Codex through the encrypted Rove link.
        assertEquals("已连接", await { it.connected && it.hostId == host.id }.progress)
        model.forgetRove(host)
        // Forgetting removes the profile and leaves hostId empty.
        assertTrue(await { it.saved.hosts.isEmpty() }.hostId.isEmpty())
    }

    @Test
    fun pairedDshHostListsSessionsAndAnswers() {
        val session = dsh.createSession(work.path)
        await { it.loaded }
        model.pairRove(rove.invite(), AgentKind.DSH)
        // The Mac's DSH agent is reached through the Rove link, with no DSH token on the phone.
        val connected = await { it.connected && it.host?.agent == AgentKind.DSH && it.sessions.isNotEmpty() }
        assertEquals(listOf(session), connected.sessions.map { it.id })
        model.openSession(connected.sessions.single())
        await { it.current != null && !it.opening }
        model.setDraftText("你好")
        model.send()
        // The echo reply shows that the message reached the DSH agent and came back over the link.
        await { s -> s.items.any { it.role == "assistant" && it.text == "echo: 你好" && !it.streaming } }
    }

    @Test
    fun approvalFromAnotherHostIsRefused() {
        await { it.loaded }
        // With automatic approval off, the test approves by hand, here as a Mac with a different
        // name.
        rove.autoApprove = false
        model.pairRove(rove.invite(), AgentKind.CODEX)
        await { it.rovePhoneFingerprint.isNotBlank() }
        rove.approve(by = RoveStandIn.MacHost("另一台 Mac"))
        // Waits until pairing has ended with an error; no host may be saved.
        val state = await { it.error != null && !it.rovePairing }
        assertEquals("Mac 身份与邀请不符，请重新核对", state.error)
        assertTrue(state.saved.hosts.isEmpty())
    }
}
