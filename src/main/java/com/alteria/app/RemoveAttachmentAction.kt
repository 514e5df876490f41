/*
 * Deletes the attachment's file at its path; a missing file raises no error.
 */
package com.alteria.app

import com.alteria.app.data.UploadAttachment

import java.io.File

internal class RemoveAttachmentAction(private val attachment: UploadAttachment) {
    operator fun invoke() {
        File(attachment.path).delete()
    }
}
