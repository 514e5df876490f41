/*
 * Reads a QR payload from one camera luminance plane with ZXing. It first copies the strided
 * pixels into a packed buffer, then tries several binarization strategies until one decodes.
 */
package com.alteria.app.remote

import com.google.zxing.BinaryBitmap
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer

fun decodeRoveQr(bytes: ByteArray, width: Int, height: Int, rowStride: Int, pixelStride: Int): String? {
    require(width in 1..2560 && height in 1..2560 && rowStride > 0 && pixelStride > 0)
    // This checks the last byte that will be read, in Long so the product cannot overflow Int. For
    // example, width 4, height 2, rowStride 8 and pixelStride 1 read up to index 11, so at least
    // 12 bytes are needed.
    require((height - 1L) * rowStride + (width - 1L) * pixelStride < bytes.size)
    // Copy the luminance plane into a tightly packed buffer
    val compact = ByteArray(width * height)
    for (y in 0 until height) for (x in 0 until width) compact[y * width + x] = bytes[y * rowStride + x * pixelStride]
    val source = PlanarYUVLuminanceSource(compact, width, height, 0, 0, width, height, false)
    // Makes four attempts: the normal image and then the inverted one, each with the hybrid
    // binarizer and then the global histogram binarizer. The first non-null result returns, and a
    // ReaderException moves on to the next attempt.
    for (image in listOf<LuminanceSource>(source, source.invert())) for (binarizer in listOf(HybridBinarizer(image), GlobalHistogramBinarizer(image))) {
        try { QRCodeReaderHolder.decode(BinaryBitmap(binarizer))?.let { return it } } catch (_: ReaderException) {}
    }
    return null
}
