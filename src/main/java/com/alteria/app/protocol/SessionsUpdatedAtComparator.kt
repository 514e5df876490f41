/*
 * Orders agent sessions by updatedAt, largest value first.
 */
package com.alteria.app.protocol

private class SessionsUpdatedAtComparator : Comparator<com.alteria.app.data.AgentSession> {
    override fun compare(a: com.alteria.app.data.AgentSession, b: com.alteria.app.data.AgentSession): Int {
        // Swapped arguments give descending order.
        return compareValues(b.updatedAt, a.updatedAt)
    }
}
