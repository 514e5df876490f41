/*
 * Turns a per-session content-type function into an index lookup over items, as lazy lists expect.
 */
package com.alteria.app.ui

import com.alteria.app.data.AgentSession

class SessionItemsContentType(
    private val items: List<AgentSession>,
    private val contentType: (AgentSession) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
