package com.alteria.app

import android.app.Application
import android.net.Uri

import com.alteria.app.data.FileContents

/** Writes exported file bytes to the user-chosen content uri. */
internal fun DeckViewModel.writeExportFile(uri: Uri, contents: FileContents) {
    // A null stream becomes an IllegalStateException. use closes the stream even if write throws.
    val stream = getApplication<Application>().contentResolver.openOutputStream(uri) ?: error("无法保存文件")
    stream.use { it.write(contents.bytes) }
}
