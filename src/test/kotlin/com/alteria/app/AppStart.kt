package com.alteria.app

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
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
import org.robolectric.annotation.GraphicsMode
import stubs.DshStandIn

/**
 * The README's start command (`mvn -B test -Dtest=AppStart`): starts the DSH stand-in on loopback
 * with a saved host pointing at it, launches MainActivity, connects, prints the texts on screen and
 * writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val workspace = File(app.cacheDir, "workspace").apply { mkdirs(); resolve("README.md").writeText("hello\n") }
        DshStandIn(listOf(workspace)).use { dsh ->
            dsh.prompt(dsh.createSession(workspace.path), "你好")
            val host = HostProfile(name = "本机 DSH", transport = Transport.DIRECT, endpoint = dsh.url, token = dsh.token)
            runBlocking { SavedStore(File(app.filesDir, "saved.json")).write(SavedState(hosts = listOf(host))) }
            app.noUpdateCheckDue()
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.waitUntil(10_000) { compose.onAllNodes(hasText("本机 DSH")).fetchSemanticsNodes().isNotEmpty() }
                compose.onAllNodes(hasText("本机 DSH"))[0].performClick()
                compose.waitUntil(20_000) { DeckRuntime.current?.state?.value?.sessions.orEmpty().isNotEmpty() }
                compose.waitForIdle()
                val texts = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
                    generateSequence(listOf(root)) { nodes -> nodes.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
                        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }.toList()
                }
                println("On screen: " + texts.joinToString(" | "))
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File("target/screen.png").apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Screenshot: target/screen.png")
            }
        }
    }
}
