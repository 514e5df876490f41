/*
 * Extends a comparator with a tie-break on lowercased names, used only when the previous
 * comparator returns zero.
 */
package com.alteria.app.protocol

import com.alteria.app.data.WorkspaceFile

internal class ThenByNameComparator(
    private val previous: Comparator<WorkspaceFile>,
) : Comparator<WorkspaceFile> {
    override fun compare(a: WorkspaceFile, b: WorkspaceFile): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.name.lowercase(), b.name.lowercase())
}
