/*
 * Breaks ties left by another comparator using the case-sensitive file name.
 */
package com.alteria.app.protocol

import com.alteria.app.data.WorkspaceFile

private class ListFilesNameComparator(
    private val previous: Comparator<WorkspaceFile>,
) : Comparator<WorkspaceFile> {
    override fun compare(a: WorkspaceFile, b: WorkspaceFile): Int {
        val previousCompare = previous.compare(a, b)
        // "Zeta" sorts before "alpha" because uppercase letters have lower char codes.
        return if (previousCompare != 0) previousCompare else compareValues(a.name, b.name)
    }
}
