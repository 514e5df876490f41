/*
 * Shows a camera preview on a TextureView and scans the frames for a QR code. Decoded text goes to
 * the result callback and failure messages go to the error callback. attach hooks the view's
 * surface, and once a texture exists open picks a camera and an output size and prepares an
 * ImageReader plus a preview Surface. It then opens the device, which builds a capture session and
 * a repeating request. Camera callbacks and frame decoding run on a private handler thread, and
 * results are posted to the main thread. The volatile closed flag is set once by close, and every
 * late callback that checks it drops its work.
 */
package com.alteria.app.ui

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.Surface
import android.view.TextureView
import com.alteria.app.remote.decodeRoveQr

/**
 * result receives decoded text, error receives a fixed user-facing message, and aspect receives
 * the width-to-height ratio the preview should be shown at.
 */
internal class QrCamera(
    context: Context,
    private val result: (String) -> Unit,
    private val error: (String) -> Unit,
    private val aspect: (Float) -> Unit,
) {
    /**
     * The non-null assertion throws during construction if the camera service is unavailable.
     */
    private val manager = context.getSystemService(CameraManager::class.java)!!
    /**
     * The thread is started here and quit only in close, and a HandlerThread cannot be restarted,
     * so each instance supports a single open-and-close cycle.
     */
    private val thread = HandlerThread("rove-qr-camera").also { it.start() }
    private val handler = Handler(thread.looper)
    /**
     * Used to deliver results and errors on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    private var preview: Surface? = null
    private var view: TextureView? = null
    /**
     * Set by open and read by transform, which does nothing until it is set.
     */
    private var previewSize: Size? = null
    private var sensorRotation = 0
    /**
     * Elapsed-realtime milliseconds of the last frame handed to the decoder, read and written only
     * on the handler thread.
     */
    private var lastFrame = 0L

    /**
     * Written by close on the caller's thread and read on the camera thread, so the write must be
     * visible across threads.
     */
    @Volatile
    private var closed = false

    fun attach(view: TextureView) {
        this.view = view
        view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) = open(texture)
            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = transform()
            // Returning true lets the TextureView release the SurfaceTexture itself after close
            // has run.
            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                close()
                return true
            }

            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
        }
        // If the surface already exists, onSurfaceTextureAvailable will not fire for it, so open
        // is called directly.
        if (view.isAvailable) view.surfaceTexture?.let(::open)
    }

    private fun open(texture: SurfaceTexture) {
        if (closed) return
        try {
            // Prefers a back-facing lens, then any camera, and throws if none exist, which the
            // outer catch turns into an error message.
            val id = manager.cameraIdList
                .firstOrNull { manager.getCameraCharacteristics(it)[CameraCharacteristics.LENS_FACING] == CameraCharacteristics.LENS_FACING_BACK }
                ?: manager.cameraIdList.firstOrNull()
                ?: throw IllegalStateException()
            val characteristics = manager.getCameraCharacteristics(id)
            // With sizes 1920x1080, 1280x720 and 640x480, the first filter keeps the first two and
            // picks 1920x1080 by area. With only 3840x2160 and 640x480, the fallback picks
            // 640x480. An empty list throws.
            val sizes = characteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]
                ?.getOutputSizes(ImageFormat.YUV_420_888)
                .orEmpty()
            // Prefer the largest size 1280..1920 wide; otherwise the smallest size within 1920x1920.
            val size = sizes
                .filter { it.width in 1280..1920 && it.height <= 1920 }
                .maxByOrNull { it.width * it.height }
                ?: sizes.filter { it.width <= 1920 && it.height <= 1920 }.minByOrNull { it.width * it.height }
                ?: throw IllegalStateException()
            sensorRotation = characteristics[CameraCharacteristics.SENSOR_ORIENTATION] ?: 0
            previewSize = size
            // transform only needs previewSize and the view, so the aspect and matrix are ready
            // before any frame arrives.
            transform()
            texture.setDefaultBufferSize(size.width, size.height)
            val preview = Surface(texture)
            // Two buffers are enough because acquireLatestImage drops older frames.
            val reader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 2)
            reader.setOnImageAvailableListener({ source ->
                val image = source.acquireLatestImage() ?: return@setOnImageAvailableListener
                // use closes the image on every path, including the early returns, so the reader
                // never runs out of buffers.
                image.use {
                    val now = SystemClock.elapsedRealtime()
                    // Decode at most one frame every 250 ms.
                    if (closed || now - lastFrame < 250) return@setOnImageAvailableListener
                    lastFrame = now
                    // Only plane 0, the luminance plane of YUV_420_888, is decoded. Its row and
                    // pixel strides let the decoder skip padding bytes.
                    val plane = image.planes[0]
                    val bytes = ByteArray(plane.buffer.remaining())
                    plane.buffer.get(bytes)
                    // A decoder exception is treated the same as finding no code.
                    val text = runCatching {
                        decodeRoveQr(bytes, image.width, image.height, plane.rowStride, plane.pixelStride)
                    }.getOrNull()
                    // closed is checked again on the main thread because close may have run after
                    // posting. Closing the reader stops further frames.
                    if (text != null) main.post {
                        if (!closed) {
                            reader.close()
                            result(text)
                        }
                    }
                }
            }, handler)
            // Stored in fields so close can release them and onOpened can read them.
            this.preview = preview
            this.reader = reader
            manager.openCamera(
                id,
                object : CameraDevice.StateCallback() {
                    override fun onOpened(device: CameraDevice) {
                        if (closed) return device.close()
                        camera = device
                        // Reads the fields rather than the locals, so anything already cleared by
                        // close is dropped by listOfNotNull.
                        val outputs = listOfNotNull(this@QrCamera.preview, this@QrCamera.reader?.surface)
                        try {
                            @Suppress("DEPRECATION")
                            device.createCaptureSession(
                                outputs,
                                object : CameraCaptureSession.StateCallback() {
                                    override fun onConfigured(sessionValue: CameraCaptureSession) {
                                        if (closed) return sessionValue.close()
                                        session = sessionValue
                                        try {
                                            // Both surfaces are targets, so every frame feeds the
                                            // preview and the decoder.
                                            val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                                                outputs.forEach(::addTarget)
                                                // Continuous-picture autofocus is preferred, then
                                                // continuous-video. If neither is offered, the
                                                // template's default focus mode stays.
                                                val af = characteristics[CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES] ?: IntArray(0)
                                                when {
                                                    af.contains(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) -> set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                                                    af.contains(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO) -> set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                                                }
                                                set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
                                            }.build()
                                            // No capture callback is needed; the request repeats
                                            // until the session is closed.
                                            sessionValue.setRepeatingRequest(request, null, handler)
                                        } catch (_: Exception) {
                                            fail("相机不可用，可返回粘贴邀请")
                                        }
                                    }

                                    override fun onConfigureFailed(sessionValue: CameraCaptureSession) {
                                        sessionValue.close()
                                        fail("相机初始化失败，可返回粘贴邀请")
                                    }
                                },
                                handler,
                            )
                        } catch (_: Exception) {
                            fail("相机不可用，可返回粘贴邀请")
                        }
                    }

                    // The device is closed before reporting, so it is released even if the error
                    // is suppressed after close.
                    override fun onDisconnected(device: CameraDevice) {
                        device.close()
                        fail("相机已断开，可返回粘贴邀请")
                    }

                    override fun onError(device: CameraDevice, code: Int) {
                        device.close()
                        fail("无法打开相机，可返回粘贴邀请")
                    }
                },
                handler,
            )
        } catch (_: Exception) {
            // Covers a missing camera, no usable size, and exceptions from openCamera, such as a
            // missing permission.
            fail("无法打开相机，可返回粘贴邀请")
        }
    }

    /**
     * Errors are posted to the main thread and dropped once closed.
     */
    private fun fail(message: String) {
        main.post {
            if (!closed) error(message)
        }
    }

    private fun transform() {
        val view = view ?: return
        val size = previewSize ?: return
        if (view.width == 0 || view.height == 0) return
        // A view not attached to a display has no display, and is treated as rotation 0.
        val rotation = when (view.display?.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        // With the sensor at 90 and the display at 0, (90+360)%180 is 90, so the view is swapped
        // and a 1920x1080 size gives 1080/1920 = 0.5625. With the display at 90 the result is 0
        // and the ratio is 1920/1080.
        val swapped = ((sensorRotation - rotation + 360) % 180) == 90
        aspect(if (swapped) size.height.toFloat() / size.width else size.width.toFloat() / size.height)
        val matrix = Matrix()
        val centerX = view.width / 2f
        val centerY = view.height / 2f
        // For 90 and 270 the view rect is mapped onto a centred buffer rect with its sides
        // swapped. It is then scaled by the larger ratio so the view is filled and cropped, and
        // rotated back against the display. For 180 it is only turned, and for 0 the identity
        // matrix remains.
        when (rotation) {
            90, 270 -> {
                val rect = RectF(0f, 0f, view.width.toFloat(), view.height.toFloat())
                val buffer = RectF(0f, 0f, size.height.toFloat(), size.width.toFloat())
                buffer.offset(centerX - buffer.centerX(), centerY - buffer.centerY())
                matrix.setRectToRect(rect, buffer, Matrix.ScaleToFit.FILL)
                // For a 1920x1080 view and a 1920x1080 size, scale is max(1080/1080, 1920/1920) =
                // 1.
                val scale = maxOf(view.height.toFloat() / size.height, view.width.toFloat() / size.width)
                matrix.postScale(scale, scale, centerX, centerY)
                matrix.postRotate(if (rotation == 90) -90f else 90f, centerX, centerY)
            }
            180 -> matrix.postRotate(180f, centerX, centerY)
        }
        view.setTransform(matrix)
    }

    /**
     * Repeated calls return at once. Closing runs from the session down to the preview surface,
     * the fields are cleared, and quitSafely still runs queued handler messages, which then see
     * closed as true.
     */
    fun close() {
        if (closed) return
        closed = true
        session?.close()
        camera?.close()
        reader?.close()
        preview?.release()
        session = null
        camera = null
        reader = null
        preview = null
        thread.quitSafely()
    }
}
