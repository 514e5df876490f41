/*
 * Launches MainActivity after writing one saved direct host to saved.json, and checks that the
 * start screen shows its name and endpoint. app.noUpdateCheckDue() is called before the launch, as
 * in UpdateTest.
 */
package com.alteria.app

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alteria.app.data.HostProfile
import com.alteria.app.data.SavedState
import com.alteria.app.data.SavedStore
import com.alteria.app.data.Transport
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun savedHostIsListedAtStart() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val host = HostProfile(name = "书房电脑", transport = Transport.DIRECT, endpoint = "http://127.0.0.1:1")
        runBlocking { SavedStore(File(app.filesDir, "saved.json")).write(SavedState(hosts = listOf(host))) }
        app.noUpdateCheckDue()
        ActivityScenario.launch(MainActivity::class.java).use {
            // The host may appear only after the launch returns, so this polls the semantics tree
            // for up to 5 seconds.
            compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("书房电脑")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("http://127.0.0.1:1").assertExists()
        }
    }
}
