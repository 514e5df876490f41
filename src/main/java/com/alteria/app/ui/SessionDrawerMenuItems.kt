package com.alteria.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alteria.app.DeckState
import com.alteria.app.data.AgentSession

/**
 * Dropdown items for one session; the caller owns the menu and target states.
 */
class SessionDrawerMenuItems(
    private val session: AgentSession,
    private val menu: MutableState<Boolean>,
    private val renaming: MutableState<AgentSession?>,
    private val s: DeckState,
    private val archiving: MutableState<AgentSession?>,
) {
    @Composable
    operator fun invoke(dropdownMenu: ColumnScope) {
        DropdownMenuItem(
            text = { renameMenuLabel() },
            onClick = { renameAction(session, menu, renaming) },
        )
        // Archiving is only offered while the session is not running.
        // Choosing archive closes the menu and marks this session as the archive target; while the
        // session runs, the item stays listed but disabled.
        DropdownMenuItem(
            text = { archiveMenuLabel(s) },
            onClick = {
                menu.value = false
                archiving.value = session
            },
            enabled = !session.running,
        )
    }
}
