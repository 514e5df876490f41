/*
 * Shows a full-screen dialog with a live camera preview that reports decoded scan text through
 * onResult or closes through onDismiss. One QrCamera instance, kept across recompositions, pushes
 * decoded values, error text and the preview aspect ratio back through callbacks. The error and
 * aspect values land in Compose state: the aspect ratio sizes the preview and the error replaces
 * the hint. A lifecycle observer closes the camera and dismisses on ON_STOP, and leaving
 * composition closes it too.
 */
package com.alteria.app.ui

import android.content.Context
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Full-screen dialog showing a camera preview for scanning a pairing QR code.
 * Decoded values are passed to [onResult]; [onDismiss] is called when the
 * user cancels or the lifecycle stops.
 */
@Composable
fun RoveScanner(
    onDismiss: () -> Unit,
    onResult: (String) -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    var error by remember { mutableStateOf<String?>(null) }
    // Width-to-height ratio of the preview, 3:4 until the camera reports its own through the
    // aspect callback.
    var previewAspect by remember { mutableFloatStateOf(3f / 4f) }
    // The camera is built once, so these wrappers let its callbacks reach the newest onResult and
    // onDismiss without rebuilding it.
    val latestOnResult by rememberUpdatedState(onResult)
    val latestOnDismiss by rememberUpdatedState(onDismiss)
    val camera =
        remember {
            // remember has no keys, so this camera lives for the whole time RoveScanner stays in
            // composition.
            QrCamera(
                context = context,
                result = { latestOnResult(it) },
                error = { error = it },
                aspect = { previewAspect = it },
            )
        }
    // Keyed on lifecycle and camera, so a new lifecycle owner removes the old observer and
    // registers a new one.
    DisposableEffect(lifecycle, camera) {
        val observer =
            LifecycleEventObserver { _, ev ->
                if (ev == Lifecycle.Event.ON_STOP) {
                    // The camera is closed before dismissing; close can run again in onDispose
                    // when the dialog later leaves composition.
                    camera.close()
                    latestOnDismiss()
                }
            }
        lifecycle.lifecycle.addObserver(observer)
        onDispose {
            lifecycle.lifecycle.removeObserver(observer)
            camera.close()
        }
    }

    // usePlatformDefaultWidth = false lets the dialog take the full screen width instead of the
    // platform's default width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .safeDrawingPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PageHeader(title = "扫描 Mac 二维码", onBack = onDismiss)
            // Constrain the camera preview to the camera's intrinsic aspect
            // ratio and CENTER-CROP it so the rendered image isn't distorted.
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(Color.Black)
                    .clipToBounds(),
                contentAlignment = Alignment.Center,
            ) {
                // Scale the preview so it covers the whole box while keeping
                // the reported aspect ratio.
                val previewWidth = maxOf(maxWidth, maxHeight * previewAspect)
                // Center-crop sizing: for a 360x640 dp box and aspect 0.75, width = max(360, 480)
                // = 480 and height = 640. The sides overflow and are clipped. For a 400x400 box,
                // the width is 400 and the height is 533.
                val previewHeight = previewWidth / previewAspect
                // Remembered per camera, so AndroidView gets a stable factory and attach runs only
                // when the TextureView is first created.
                val factory = remember(camera) {
                    { ctx: Context ->
                        TextureView(ctx).also { camera.attach(it) }
                    }
                }
                // requiredSize ignores the box constraints, so the oversized view stays centered
                // and clipToBounds trims the overflow.
                AndroidView(
                    factory = factory,
                    modifier = Modifier.requiredSize(previewWidth, previewHeight),
                )
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(24.dp),
                    shape = MaterialTheme.shapes.medium,
                    color = Color.Black.copy(alpha = 0.65f),
                ) {
                    // A camera error, once set, replaces the aiming hint.
                    Text(
                        text = error ?: "对准 Rove Host 中的配对二维码",
                        modifier = Modifier.padding(16.dp),
                        color = Color.White,
                    )
                }
            }
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth().padding(12.dp),
            ) { Text("取消") }
        }
    }
}
