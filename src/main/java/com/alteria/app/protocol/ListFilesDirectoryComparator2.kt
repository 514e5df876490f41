/*
 * Sorts workspace files by their directory value, largest first.
 */
package com.alteria.app.protocol

import com.alteria.app.data.WorkspaceFile

private class ListFilesDirectoryComparator2 : Comparator<WorkspaceFile> {
    override fun compare(a: WorkspaceFile, b: WorkspaceFile): Int {
        // Passing b before a gives descending order.
        return compareValues(b.directory, a.directory)
    }
}
