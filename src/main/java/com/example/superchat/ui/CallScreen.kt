/*
 * Draws the call screens: an active-call overlay and an incoming-call prompt, both full-screen
 * boxes that read state from the view model and send every button press back to it. CallOverlay
 * draws video only when the view model holds a WebRTC manager, then layers a status label and a
 * control row on top. CallControl gives toggle buttons a translucent white fill when active and a
 * rose fill when off. Nothing is remembered locally, so each recomposition redraws from the
 * CallUi.Active value passed in.
 */
package com.example.superchat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.superchat.SuperChatViewModel
import com.example.superchat.model.CallUi
import com.example.superchat.ui.theme.emerald400
import com.example.superchat.ui.theme.emerald500
import com.example.superchat.ui.theme.rose600

/**
 * In-call overlay: remote video full screen, local preview picture-in-picture, controls:
 * camera switch / mic / hang up / camera.
 */
@Composable
fun CallOverlay(vm: SuperChatViewModel, call: CallUi.Active) {
    // The manager is read once per composition; when it is null no video views are drawn, but the
    // status label and controls still appear on the black background.
    val manager = vm.webrtcManager
    // Box children draw in order, so the full-screen video sits underneath, the preview above it,
    // and the label and controls on top. The label reads "connected" only when statusKey equals
    // exactly "connected"; any other key, including an empty one, shows the "calling" text.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (manager != null) {
            // Both video views get the same manager and differ only in the mirror flag and size;
            // this unmirrored one fills the whole screen behind everything else.
            WebRTCVideoView(manager, mirror = false, modifier = Modifier.fillMaxSize())
            // Local preview (small, top-end)
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .size(104.dp, 140.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.Black)
            ) {
                // Mirrored view inside the 104 by 140 dp box; clip comes before background in the
                // modifier chain, so the black fill is rounded as well.
                WebRTCVideoView(manager, mirror = true, modifier = Modifier.fillMaxSize())
            }
        }

        // Status header
        Text(
            if (call.statusKey == "connected") vm.t("connected") else vm.t("calling"),
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 40.dp),
            color = Color.White.copy(alpha = 0.9f), style = MaterialTheme.typography.titleLarge,
        )

        // Controls
        Row(
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 40.dp),
            horizontalArrangement = Arrangement.spacedBy(22.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Passed active = true as a constant, so the camera switch button never turns rose.
            CallControl(onClick = { vm.switchCamera() }, active = true) {
                Icon(Icons.Filled.Cameraswitch, contentDescription = null, tint = Color.White)
            }
            // The icon and fill follow call.micOn only; a tap does not change them until the view
            // model supplies a new call value.
            CallControl(onClick = { vm.toggleMic() }, active = call.micOn) {
                Icon(if (call.micOn) Icons.Filled.Mic else Icons.Filled.MicOff, contentDescription = null, tint = Color.White)
            }
            // Hang up is a plain button rather than a CallControl: it is always rose and slightly
            // larger, 68 dp against 60 dp.
            FilledIconButton(
                onClick = { vm.hangup() },
                modifier = Modifier.size(68.dp),
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = rose600, contentColor = Color.White),
            ) { Icon(Icons.Filled.CallEnd, contentDescription = null) }
            // Same pattern as the mic button, keyed on call.camOn.
            CallControl(onClick = { vm.toggleCam() }, active = call.camOn) {
                Icon(if (call.camOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff, contentDescription = null, tint = Color.White)
            }
        }
    }
}

/** Full-screen incoming-call banner. */
@Composable
fun IncomingCallOverlay(vm: SuperChatViewModel) {
    // The 0.88 alpha black leaves whatever is behind faintly visible, and the content is centred
    // in it.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.88f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Filled.Phone, contentDescription = null, modifier = Modifier.size(60.dp), tint = emerald400)
            Spacer(Modifier.height(16.dp))
            Text(vm.t("incomingCall"), color = Color.White, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(36.dp))
            // Decline sits on the left and accept on the right, 52 dp apart.
            Row(horizontalArrangement = Arrangement.spacedBy(52.dp), verticalAlignment = Alignment.Top) {
                FilledIconButton(
                    onClick = { vm.declineIncomingCall() },
                    modifier = Modifier.size(66.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = rose600, contentColor = Color.White),
                ) { Icon(Icons.Filled.CallEnd, contentDescription = null) }
                FilledIconButton(
                    onClick = { vm.acceptIncomingCall() },
                    modifier = Modifier.size(66.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = emerald500, contentColor = Color.White),
                ) { Icon(Icons.Filled.Phone, contentDescription = null) }
            }
            Spacer(Modifier.height(16.dp))
            // The hint is dimmed to 0.6 alpha so it reads below the title.
            Text(vm.t("incomingHint"), color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Fixed 60 dp button whose fill comes from active: true gives White at 0.18 alpha, false gives
 * rose600; the content colour is white either way, and the icon slot is drawn inside the button.
 */
@Composable
private fun CallControl(onClick: () -> Unit, active: Boolean, icon: @Composable () -> Unit) {
    FilledIconButton(
        onClick = onClick,
        modifier = Modifier.size(60.dp),
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = if (active) Color.White.copy(alpha = 0.18f) else rose600,
            contentColor = Color.White,
        ),
    ) { icon() }
}
