/*
 * Maps a lazy list index to the key of the session at that position.
 */
package com.alteria.app.ui

import com.alteria.app.data.AgentSession

class SessionItemsKey(
    private val items: List<AgentSession>,
    private val key: (AgentSession) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
