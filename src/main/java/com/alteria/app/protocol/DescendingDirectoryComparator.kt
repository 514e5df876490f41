/*
 * Ranks directory entries first by comparing the flags with the arguments swapped, so true
 * precedes false.
 */
package com.alteria.app.protocol

import com.alteria.app.data.WorkspaceFile

/** Orders directories before files. */
internal class DescendingDirectoryComparator : Comparator<WorkspaceFile> {
    override fun compare(a: WorkspaceFile, b: WorkspaceFile): Int = b.directory compareTo a.directory
}
