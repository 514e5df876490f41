/*
 * Tests AppUpdater against an UpdateStandIn service that offers versionCode 5 with force set. It
 * covers checking, downloading with progress, digest checking, handing the package to the
 * installer, the dialog's later button, refusing HTTP outside debug, and the later and ignore
 * timing. Each updater gets a new UpdateClient on the service URL and the test's IO scope. After
 * cancels that scope and closes the service. The waits read the updater's state flow until a
 * predicate holds.
 */
package com.alteria.app.update

import android.app.Application
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alteria.app.MainActivity
import com.alteria.app.noUpdateCheckDue
import com.alteria.app.ui.UpdateDialog
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.UpdateStandIn

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * SupervisorJob keeps one failed child from cancelling the others launched into this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val service = UpdateStandIn(File(app.cacheDir, "service"), versionCode = 5, force = true)

    /**
     * debug is passed on to UpdateClient; the trailing lambda returns true.
     */
    private fun updater(debug: Boolean = true) = AppUpdater(app, scope, UpdateClient(service.url, debug)) { true }
    private fun AppUpdater.await(p: (UpdateState) -> Boolean) = runBlocking { withTimeout(20_000) { state.first(p) } }
    /**
     * Starts a download and returns the first outcome that is Ready or Failed.
     */
    private fun AppUpdater.downloaded() = run { download(); await { it.download is UpdateDownload.Ready || it.download is UpdateDownload.Failed }.download }

    @After fun end() { scope.cancel(); service.close() }

    @Test
    fun checkDownloadVerifyAndHandToInstaller() {
        val updater = updater()
        val seen = CopyOnWriteArrayList<UpdateDownload>()
        // Records each download state into seen, so the progress values can be checked after the
        // download ends.
        scope.launch(Dispatchers.Unconfined) { updater.state.collect { seen += it.download } }
        updater.check()
        assertEquals(5, updater.await { it.dialogVisible }.target?.versionCode)
        val ready = updater.downloaded()
        assertTrue("$ready", ready is UpdateDownload.Ready)
        assertArrayEquals(service.apk.readBytes(), (ready as UpdateDownload.Ready).file.readBytes())
        // At least one progress state must report every byte of the package with a matching total.
        assertTrue(seen.any { it is UpdateDownload.Downloading && it.bytes == service.apk.length() && it.total == it.bytes })
        app.noUpdateCheckDue()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { updater.install(it) }
            // Polls for a started activity every 50 ms and asserts that the updater shows no
            // message meanwhile.
            val intent = runBlocking { withTimeout(20_000) { var i: Intent? = null; while (i == null) { assertNull(updater.state.value.message); delay(50); i = shadowOf(app).nextStartedActivity }; i } }
            assertEquals("application/vnd.android.package-archive", intent.type)
            // The intent carries the package MIME type and a URI from the app's updates authority.
            assertEquals("com.alteria.app.updates", intent.data?.authority)
        }
    }

    @Test
    fun dialogShowsTheFoundVersionAndLaterClosesIt() {
        val updater = updater()
        app.noUpdateCheckDue()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity {
                it.setContent {
                    val state by updater.state.collectAsStateWithLifecycle()
                    // Renders only the dialog, wired to the updater's actions; the last two
                    // callbacks do nothing.
                    UpdateDialog(state, updater::dismiss, updater::later, updater::ignore, updater::download, updater::cancelDownload, {}, {})
                }
            }
            fun shown() = compose.onAllNodes(hasText("稍后")).fetchSemanticsNodes().isNotEmpty()
            updater.check()
            compose.waitUntil(20_000) { shown() }
            // Clicking the later button must close the dialog within 5 seconds.
            compose.onNode(hasText("稍后")).performClick()
            compose.waitUntil(5_000) { !shown() }
            // The version is still the target, snoozed: the dialog stays closed.
            assertNotNull(updater.state.value.target)
            compose.waitForIdle()
            assertTrue(!shown())
        }
    }

    @Test
    fun downloadWithOtherDigestIsRefused() {
        val updater = updater()
        updater.check()
        updater.await { it.target != null }
        service.apk.appendBytes(byteArrayOf(0)) // the file changes after the service stated its digest
        // The digest mismatch fails the download and leaves nothing in the updates directory.
        assertEquals(UpdateDownload.Failed("安装包摘要不一致，请重试"), updater.downloaded())
        assertEquals(emptyList<String>(), File(app.filesDir, "updates").list()!!.toList())
    }

    @Test
    fun httpIsRefusedOutsideDebug() {
        val updater = updater(debug = false)
        updater.check()
        // With debug off, the service's HTTP address fails the check.
        assertEquals(UpdateCheck.Failed("更新地址必须使用 HTTPS"), updater.await { it.check is UpdateCheck.Failed || it.check is UpdateCheck.Available }.check)
    }

    @Test
    fun laterAndIgnoreQuietTheForegroundPrompt() {
        val prefs = app.getSharedPreferences("rove_updates_v1", 0)
        // Moves every stored Long back by n days, so the time-based rules see that much time as
        // having passed.
        fun daysPass(n: Int) = prefs.edit().apply { prefs.all.forEach { (k, v) -> if (v is Long) putLong(k, v - n * UpdatePolicy.DAY) } }.commit()
        // Each call builds a new updater and runs the foreground check, as a fresh start would.
        fun started(): AppUpdater = updater().apply { foreground(); await { it.check is UpdateCheck.Available } }
        started().apply { assertNotNull(state.value.startupCandidate); later() }
        daysPass(1)
        assertNull(started().state.value.startupCandidate) // snoozed for seven days
        daysPass(8)
        // After 1 + 8 = 9 days the seven-day snooze has run out, so the candidate returns; ignore
        // then keeps version 5 quiet after another 8 days.
        started().apply { assertNotNull(state.value.startupCandidate); ignore() }
        daysPass(8)
        assertNull(started().state.value.startupCandidate) // version 5 ignored
    }
}
