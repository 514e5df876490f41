/*
 * File or directory entry in a workspace; size defaults to zero bytes.
 */
package com.alteria.app.data

data class WorkspaceFile(
    val name: String,
    val path: String,
    val directory: Boolean,
    val bytes: Long = 0L,
)
