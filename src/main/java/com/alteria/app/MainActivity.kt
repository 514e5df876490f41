package com.alteria.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.luminance
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.alteria.app.ui.DeckApp
import com.alteria.app.ui.theme.DeckTheme
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

class MainActivity : ComponentActivity() {
    private lateinit var model: DeckViewModel

    override fun onStart() {
        super.onStart()
        ConnectionService.setAppVisible(true)
        if (::model.isInitialized) model.updates.foreground()
    }

    override fun onResume() {
        super.onResume()
        if (::model.isInitialized) model.updates.resumed(this)
    }

    override fun onStop() {
        ConnectionService.setAppVisible(false)
        super.onStop()
    }

    override fun onDestroy() {
        // Give back the reference taken from DeckRuntime in onCreate.
        DeckRuntime.release()
        super.onDestroy()
    }

    // Notification extras can also arrive while the activity is already running, so
    // handle them here as well as in [onCreate].
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent calls then return this intent rather than the one that launched the
        // activity.
        setIntent(intent)
        openNotification(intent)
    }

    // Turn a notification tap into navigation: find the host named in the extras,
    // connect to it if it isn't the connected host, wait for the connection and then
    // open the named session if it is listed.
    private fun openNotification(intent: Intent) {
        val host = intent.getStringExtra("hostId") ?: return
        val sid = intent.getStringExtra("sessionId").orEmpty()
        // Without a session id there is nothing to open, so no connection is started.
        if (sid.isEmpty()) return
        lifecycleScope.launch {
            // Wait for saved profiles to load before resolving the host.
            val loaded = withTimeoutOrNull(3_000) { model.state.first { it.loaded } } ?: return@launch
            val profile = loaded.saved.hosts.find { it.id == host } ?: return@launch
            // Skip connect when this host is already connected, so an open connection is not
            // restarted.
            if (!loaded.connected || loaded.hostId != host) model.connect(profile)
            // Wait for the host to be connected before looking up the session.
            val connected = withTimeoutOrNull(60_000) {
                model.state.first { it.hostId == host && it.connected }
            } ?: return@launch
            // If the session is not listed once connected, the tap does nothing.
            connected.sessions.firstOrNull { it.id == sid }?.let { model.openSession(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = DeckRuntime.acquire(application)
        // This must follow the acquire above, because the launched coroutine reads model. A
        // recreated activity (savedInstanceState set) has already handled its intent.
        if (savedInstanceState == null) openNotification(intent)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        setContent {
            val state by model.state.collectAsStateWithLifecycle()
            DeckTheme(state.saved.theme) {
                // Re-apply the system bar styles whenever the app background flips between
                // light and dark, so the bar glyphs follow the app's theme.
                val dark = MaterialTheme.colorScheme.background.luminance() < 0.3f
                LaunchedEffect(dark) {
                    enableEdgeToEdge(
                        statusBarStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
                        else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                        navigationBarStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
                        else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                    )
                }
                // The model comes from DeckRuntime (above); the composable only uses it.
                DeckApp(state, model)
            }
        }
    }
}
