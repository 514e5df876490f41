/*
 * Draws one session row as a composable lambda: a running indicator, an approval icon, the title,
 * and an overflow menu when archiving is supported. The class holds the session, the shared deck
 * state and two MutableState slots owned by the caller. The menu only writes the session into
 * renaming or archiving, leaving the actual work to whoever observes those slots. Each row
 * remembers its own menu visibility, so menus open independently.
 */
package com.alteria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.PanToolAlt
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alteria.app.DeckState
import com.alteria.app.data.AgentSession

internal class SessionRowContent(
    private val session: AgentSession,
    private val state: DeckState,
    private val renaming: MutableState<AgentSession?>,
    private val archiving: MutableState<AgentSession?>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // A blank cwd gives 12 dp of start padding, and any other cwd gives 34 dp.
        val rowPadding = if (session.cwd.isBlank()) 12.dp else 34.dp
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .padding(start = rowPadding, end = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (session.running) {
                Box(
                    Modifier.semantics { },
                    contentAlignment = Alignment.TopStart,
                ) {
                    StatusDot(running = true)
                }
            }
            // Scans the whole approvals list on every recomposition, and shows one icon if at
            // least one approval carries this session's id.
            if (state.approvals.any { it.sessionId == session.id }) {
                Icon(
                    Icons.Outlined.PanToolAlt,
                    contentDescription = "待确认",
                    Modifier.padding(end = 6.dp).size(16.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            // Weight 1f lets the title fill the remaining width and pushes the menu button to the
            // end. The current session is SemiBold and others are Medium.
            Text(
                text = session.title,
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 21.sp),
                fontWeight = if (state.current?.id == session.id) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (state.capabilities.archive) {
                // Because remember sits inside the capability check, this menu state exists only
                // while archive is supported and starts closed again if the flag turns off and
                // back on.
                val menu = remember { mutableStateOf(false) }
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(
                        onClick = { menu.value = true },
                        Modifier.size(48.dp),
                        content = { Icon(Icons.Default.MoreVert, null, Modifier.size(17.dp)) },
                    )
                    DropdownMenu(
                        expanded = menu.value,
                        onDismissRequest = { menu.value = false },
                    ) {
                        // Each item hands this session to the caller's slot and closes the menu.
                        DropdownMenuItem(
                            text = { Text("重命名", style = MaterialTheme.typography.labelMedium) },
                            onClick = { renaming.value = session; menu.value = false },
                        )
                        // The label switches with state.archived, but both cases do the same
                        // thing: the session goes into archiving for the caller to handle.
                        DropdownMenuItem(
                            text = { Text(if (state.archived) "取消归档" else "归档", style = MaterialTheme.typography.labelMedium) },
                            onClick = { archiving.value = session; menu.value = false },
                        )
                    }
                }
            }
        }
    }
}
