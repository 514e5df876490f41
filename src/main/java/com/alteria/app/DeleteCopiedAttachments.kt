/*
 * Deletes each listed attachment's backing file and ignores any delete that fails.
 */
package com.alteria.app

import com.alteria.app.data.UploadAttachment
import java.io.File

internal fun deleteCopiedAttachments(copied: List<UploadAttachment>) {
    copied.forEach { attachment -> File(attachment.path).delete() }
}
