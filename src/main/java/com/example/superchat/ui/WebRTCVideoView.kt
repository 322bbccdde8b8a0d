/*
 * Hosts a WebRTC SurfaceViewRenderer inside Compose and registers it with the WebRTCManager as
 * either the local or the remote renderer.
 */
package com.example.superchat.ui

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

import com.example.superchat.p2p.WebRTCManager

import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

@Composable
fun WebRTCVideoView(manager: WebRTCManager, mirror: Boolean, modifier: Modifier = Modifier) {
    // Remembering keyed on manager and mirror keeps one lambda instance across recompositions
    // while both stay unchanged.
    val factory = remember(manager, mirror) {
        { ctx: Context ->
            SurfaceViewRenderer(ctx).apply {
                // Ties the renderer to the manager's EGL context; null gives no renderer events
                // listener.
                init(manager.eglContext(), null)
                setMirror(mirror)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                // Puts this surface above other media surfaces, so one video can overlay another.
                setZOrderMediaOverlay(true)
            }
        }
    }

    // The mirrored view shows the local camera, the other one the remote stream.
    val update = remember(manager, mirror) {
        { view: SurfaceViewRenderer ->
            if (mirror) manager.setLocalRenderer(view) else manager.setRemoteRenderer(view)
        }
    }

    // AndroidView runs update after factory, so each created view is registered with the manager.
    AndroidView(factory = factory, modifier = modifier, update = update)
}
