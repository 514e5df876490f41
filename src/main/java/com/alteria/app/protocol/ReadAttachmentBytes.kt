package com.alteria.app.protocol

import com.alteria.app.data.UploadAttachment
import java.io.File

/** Reads an attachment's bytes from its local path. */
internal fun readAttachmentBytes(file: UploadAttachment): ByteArray = File(file.path).readBytes()
