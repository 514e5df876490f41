/*
 * Provides small Compose building blocks that the app's pages share: a page header with a back
 * button, a single-line labelled field, a dismissible error banner, a status dot, and pieces of a
 * session row in the drawer. Every composable here is stateless, so the caller holds each value
 * and each callback decides what changes. The rename helper and the menu labels work with the
 * MutableState holders owned by the sessions page, which shows its rename and archive dialogs
 * whenever those holders are set.
 */
package com.alteria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alteria.app.DeckState
import com.alteria.app.data.AgentSession

/** Page title with a back button. */
@Composable
fun PageHeader(title: String, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The string is the icon's content description, which is what accessibility services read
        // aloud.
        IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
        // One line only; a long title is cut with an ellipsis, so the header's height never
        // changes.
        Text(title, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Single-line text field with a label and an optional placeholder. */
@Composable
fun Field(label: String, value: String, placeholder: String = "", onChange: (String) -> Unit) {
    // Controlled field: it shows exactly value, so each edit appears only after the caller stores
    // what onChange hands back.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = true,
    )
}

/** Error message on the error container colour; the close button dismisses it. */
@Composable
fun ErrorBanner(message: String, onDismiss: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        // Only the start gets padding because the close button at the end brings its own touch
        // area.
        Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets a long message wrap over several lines while the close button keeps
            // its full size.
            Text(message, Modifier.weight(1f).padding(vertical = 12.dp), style = MaterialTheme.typography.bodyMedium)
            IconButton(onDismiss) { Icon(Icons.Default.Close, "关闭") }
        }
    }
}

/** Small dot: primary while running, outline otherwise. */
@Composable
fun StatusDot(running: Boolean) {
    // Order matters: end padding comes before size, so the dot stays 8 dp with the gap outside it,
    // and clip comes before background, so the fill is drawn as a circle.
    Box(
        Modifier
            .padding(end = 8.dp)
            .size(8.dp)
            .clip(CircleShape)
            .background(if (running) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
    )
}

/** Body of one session item in the drawer list. */
@Composable
fun SessionItemBody(
    session: AgentSession,
    s: DeckState,
    renaming: MutableState<AgentSession?>,
    archiving: MutableState<AgentSession?>,
) {
    // SessionRowContent is built and then invoked at once, so the row's content is drawn inside
    // this composable.
    SessionRowContent(session, s, renaming, archiving)()
}

/** Click action that opens one session. */
class SessionSelectAction(
    private val onSession: (AgentSession) -> Unit,
    private val session: AgentSession,
) : () -> Unit {
    /**
     * Forwards the session captured at construction, so every row's click opens its own session.
     */
    override fun invoke() = onSession(session)
}

/** Marks the session as the rename target and closes the menu. */
fun renameAction(
    session: AgentSession,
    menu: MutableState<Boolean>,
    renaming: MutableState<AgentSession?>,
) {
    // Both writes are snapshot state changes; once renaming holds a session, the sessions page
    // opens its rename dialog for it.
    menu.value = false
    renaming.value = session
}

@Composable
fun renameMenuLabel() {
    Text("重命名", style = MaterialTheme.typography.labelMedium)
}

/** In the archived list the same item unarchives. */
@Composable
fun archiveMenuLabel(s: DeckState) {
    // s.archived is true while the list shows archived sessions.
    Text(if (s.archived) "取消归档" else "归档", style = MaterialTheme.typography.labelMedium)
}
