/*
 * Decodes a QR code from a bitmap, using a fresh reader for each call.
 */
package com.alteria.app.remote

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.qrcode.QRCodeReader

internal object QRCodeReaderHolder {
    fun decode(bitmap: BinaryBitmap): String? {
        val reader = QRCodeReader()
        // Texts over 4096 characters yield null, and decode failures propagate as exceptions.
        return try { reader.decode(bitmap, mapOf(DecodeHintType.TRY_HARDER to true)).text.takeIf { it.length <= 4096 } }
        finally { reader.reset() }
    }
}
