package com.alteria.app.data

/** A named file's bytes and MIME type. */
data class FileContents(val name: String, val bytes: ByteArray, val mime: String = "text/plain")
