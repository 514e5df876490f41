/*
 * Immutable attachment record: identifier, name, MIME type, path and byte size.
 */
package com.alteria.app.data

data class UploadAttachment(
    val id: String,
    val name: String,
    val mime: String,
    val path: String,
    val bytes: Long,
)
