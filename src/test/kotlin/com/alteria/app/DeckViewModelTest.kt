/*
 * Exercises DeckViewModel through the instance DeckRuntime hands out. It checks host editing,
 * settings and the draft's attachment limit, and that saved data survives a release followed by a
 * new acquire. The model's actions finish asynchronously, so each test waits for the state flow to
 * reach a condition rather than reading it straight after a call. restart swaps in a freshly
 * acquired model, so the assertions that follow it see only what was persisted.
 */
package com.alteria.app

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.alteria.app.data.HostProfile
import com.alteria.app.data.Transport
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeckViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A var because restart replaces it with a newly acquired instance; the After hook releases
     * whichever instance is current.
     */
    private var model = DeckRuntime.acquire(app)

    @After fun release() = DeckRuntime.release()

    /**
     * first on the state flow also checks the current value, so this returns at once if the
     * predicate already holds, and fails the test after 20 seconds instead of hanging.
     */
    private fun await(predicate: (DeckState) -> Boolean): DeckState = runBlocking { withTimeout(20_000) { model.state.first(predicate) } }

    private fun restart() {
        DeckRuntime.release()
        model = DeckRuntime.acquire(app)
        // Waiting for loaded means the saved data has been read back before any assertion looks at
        // saved.
        await { it.loaded }
    }

    @Test
    fun hostsAreAddedEditedAndDeletedAcrossRestarts() {
        await { it.loaded }
        val host = HostProfile(name = "a", transport = Transport.DIRECT, endpoint = "http://127.0.0.1:9")
        model.editHost(null)
        model.saveHost(host)
        // editing returns to null once the save completes, so the two conditions together mark the
        // host as stored.
        await { it.editing == null && it.saved.hosts.size == 1 }
        restart()
        assertEquals(listOf(host), model.state.value.saved.hosts)
        // copy keeps the id and changes only the name, so the save replaces the entry instead of
        // adding a second one; singleOrNull checks that.
        model.saveHost(host.copy(name = "b"))
        await { it.saved.hosts.singleOrNull()?.name == "b" }
        model.deleteHost(host)
        await { it.saved.hosts.isEmpty() }
        restart()
        assertTrue(model.state.value.saved.hosts.isEmpty())
    }

    @Test
    fun invalidHostIsRefusedWithItsMessage() {
        await { it.loaded }
        // The profile has an SSH host and a password but no user name, so it is refused with that
        // message and nothing is saved.
        model.saveHost(HostProfile(sshHost = "example.host", password = "p"))
        assertEquals("请填写 SSH 用户名", await { it.error != null }.error)
        assertTrue(model.state.value.saved.hosts.isEmpty())
    }

    @Test
    fun settingsAreKeptAcrossRestarts() {
        await { it.loaded }
        model.setTheme("dark")
        model.setAutoConnect(true)
        await { it.saved.theme == "dark" && it.saved.autoConnect }
        restart()
        assertEquals("dark", model.state.value.saved.theme)
        assertTrue(model.state.value.saved.autoConnect)
    }

    @Test
    fun moreThanFiveAttachmentsAreRefused() {
        await { it.loaded }
        // Writes six distinct files into the cache directory so each import has content to read.
        val uris = (1..6).map { i -> Uri.fromFile(File(app.cacheDir, "f$i.txt").apply { writeText("$i") }) }
        model.importAttachments(uris.take(3))
        await { it.draft.attachments.size == 3 }
        // Three more would bring the draft to six, past the limit of five, so the whole batch is
        // refused and the count stays at 3.
        model.importAttachments(uris.drop(3))
        assertEquals("每次最多 5 个附件", await { it.error != null }.error)
        assertEquals(3, model.state.value.draft.attachments.size)
    }
}
