/*
 * Reads the whole file at the attachment's path into one byte array.
 */
package com.alteria.app.protocol

import com.alteria.app.data.UploadAttachment
import java.io.File

internal suspend fun readUploadBytesSecond(file: UploadAttachment): ByteArray {
    return File(file.path).readBytes()
}
