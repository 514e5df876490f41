/*
 * Keeps a foreground service running that holds its own reference to the shared DeckViewModel and
 * turns its state changes into notifications. onCreate acquires the model, creates the channel and
 * goes foreground with the current progress text. It then compares each emitted state with the one
 * before it: each approval id not seen before posts a notification, and so does each session that
 * moved from running to not running. Tapping a notification opens MainActivity with the host and
 * session ids as extras. setAppVisible in the companion starts the service when the app is hidden
 * while connected and stops it when the app is shown again. onDestroy stops the collection and
 * releases the model reference.
 */
package com.alteria.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Keeps the connected host's link while the app is not visible, and posts a notification for a
 * session that needs the user (an approval or question, a finished turn).
 */
class ConnectionService : Service() {
    /**
     * Cancelled in onDestroy, which ends the state collection started in onCreate.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var model: DeckViewModel

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        model = DeckRuntime.acquire(application)
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "连接", NotificationManager.IMPORTANCE_DEFAULT))
        // This notification has no target, so tapping it opens MainActivity without extras and it
        // is not auto-cancelled. Its text is the progress at creation and is not changed
        // afterwards.
        startForeground(1, notification("保持连接中", model.state.value.progress, null), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        scope.launch {
            // A StateFlow emits its current value first, and that value equals previous, so
            // approvals and finished sessions that already exist at start post nothing.
            var previous = model.state.value
            model.state.collect { state ->
                val asked = state.approvals.filter { a -> previous.approvals.none { it.id == a.id } }
                asked.forEach { post(state.hostId, it.sessionId, it.title, it.detail) }
                // For example, a session that was running=true in the previous state and is
                // running=false now posts "本轮已完成". A session that was absent before posts nothing.
                state.sessions.filter { s -> !s.running && previous.sessions.any { it.id == s.id && it.running } }
                    .forEach { post(state.hostId, it.id, it.title, "本轮已完成") }
                previous = state
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        DeckRuntime.release()
        super.onDestroy()
    }

    private fun post(hostId: String, sessionId: String, title: String, text: String) {
        // The notification id is the session id's hash, so a later post for the same session
        // replaces the earlier one.
        getSystemService(NotificationManager::class.java)!!.notify(sessionId.hashCode(), notification(title, text, hostId to sessionId))
    }

    private fun notification(title: String, text: String, target: Pair<String, String>?): Notification {
        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        target?.let { intent.putExtra("hostId", it.first).putExtra("sessionId", it.second) }
        // The request code is the session id's hash, which is 0 when there is no target, so each
        // session gets its own PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of one that
        // already exists.
        val tap = PendingIntent.getActivity(this, target?.second.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title).setContentText(text).setContentIntent(tap).setAutoCancel(target != null).build()
    }

    companion object {
        private const val CHANNEL = "connection"
        private var held = false

        /** Runs the service while a host is connected and the app is not visible. */
        fun setAppVisible(visible: Boolean) {
            val model = DeckRuntime.current ?: return
            val app = model.getApplication<android.app.Application>()
            val intent = Intent(app, ConnectionService::class.java)
            // held keeps repeated hide calls from acquiring the model and starting the service
            // more than once.
            if (!visible && !held && model.state.value.connected) {
                // Held here until the service takes its own reference, so the activity's release
                // does not close the connection in between.
                held = true
                DeckRuntime.acquire(app)
                ContextCompat.startForegroundService(app, intent)
            } else if (visible && held) {
                held = false
                // Releasing here drops only the reference taken at start. The service drops its
                // own reference in onDestroy.
                app.stopService(intent)
                DeckRuntime.release()
            }
        }
    }
}
