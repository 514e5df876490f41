/*
 * Draws one row of a lazy session list: the index picks a session from items, the row is selected
 * when its id equals the current session's, a click passes the session to onSession, and
 * SessionItemBody gets the shared renaming and archiving state.
 */
package com.alteria.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alteria.app.DeckState
import com.alteria.app.data.AgentSession

class SessionItemContent(
    private val items: List<AgentSession>,
    private val s: DeckState,
    private val onSession: (AgentSession) -> Unit,
    private val renaming: MutableState<AgentSession?>,
    private val archiving: MutableState<AgentSession?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, it: Int) {
        val session = items[it]
        // Matching by id keeps a row selected even when its session object is a new copy; a null
        // current selects no row.
        val selected = s.current?.id == session.id
        // remember keyed on onSession and session reuses one click handler across recompositions
        // until either changes.
        Surface(
            selected = selected,
            onClick = remember(onSession, session) { SessionSelectAction(onSession, session) },
            shape = RoundedCornerShape(12.dp),
            // The open session gets a tinted background, all others stay transparent.
            color = if (s.current?.id == session.id) {
                MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f)
            } else {
                Color.Transparent
            },
        ) { SessionItemBody(session, s, renaming, archiving) }
    }
}
