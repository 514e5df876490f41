/*
 * Holds a draft's text and attachments; defaults make an empty draft.
 */
package com.alteria.app.data

data class SessionDraft(
    val text: String = "",
    val attachments: List<UploadAttachment> = emptyList(),
)
