/*
 * Breaks ties left by another comparator using the file name, ignoring case.
 */
package com.alteria.app.protocol

import com.alteria.app.data.WorkspaceFile

private class ListFilesLowerCaseNameComparator(
    private val previous: Comparator<WorkspaceFile>,
) : Comparator<WorkspaceFile> {
    override fun compare(a: WorkspaceFile, b: WorkspaceFile): Int {
        val previousCompare = previous.compare(a, b)
        // A nonzero previous result always wins; otherwise "Readme" and "readme" compare equal.
        return if (previousCompare != 0) previousCompare else compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
