/*
 * Deletes the file of every submitted attachment; a failed delete is skipped without error.
 */
package com.alteria.app

import com.alteria.app.data.UploadAttachment

import java.io.File

internal class SendCleanupAction(private val submittedFiles: List<UploadAttachment>) {
    operator fun invoke() {
        submittedFiles.forEach { File(it.path).delete() }
    }
}
