/*
 * Shows two modal dialogs whose visibility and button actions come from SuperChatViewModel: a
 * consent prompt and a privacy notice. Each dialog returns without composing anything while its
 * view-model flag is false. Every visible string is looked up through vm.t by key.
 */
package com.example.superchat.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.superchat.SuperChatViewModel
import com.example.superchat.ui.theme.emerald400
import com.example.superchat.ui.theme.slate400

/**
 * Tapping outside the dialog and pressing decline both call onConsentDeclined, so only the confirm
 * button records acceptance.
 */
@Composable
fun ConsentDialog(vm: SuperChatViewModel) {
    // Returning early adds no dialog to the composition, so showing it again depends on
    // consentVisible turning true.
    if (!vm.consentVisible) return
    AlertDialog(
        onDismissRequest = { vm.onConsentDeclined() },
        icon = { Icon(Icons.Default.Info, contentDescription = null) },
        title = { Text(vm.t("consentTitle")) },
        text = { Text(vm.t("consentText")) },
        confirmButton = {
            TextButton(onClick = { vm.onConsentAccepted() }) { Text(vm.t("accept")) }
        },
        dismissButton = {
            TextButton(onClick = { vm.onConsentDeclined() }) { Text(vm.t("decline")) }
        }
    )
}

@Composable
fun PrivacyDialog(vm: SuperChatViewModel) {
    if (!vm.privacyVisible) return
    // The bullets appear in this list's order. Adding a point means adding a key here that vm.t
    // can resolve.
    val keys = listOf("privacy1", "privacy2", "privacy3", "privacy4", "privacy5")
    AlertDialog(
        onDismissRequest = { vm.hidePrivacy() },
        icon = { Icon(Icons.Default.Lock, contentDescription = null) },
        title = { Text(vm.t("privacyTitle")) },
        text = {
            Column {
                Text(vm.t("privacySubtitle"), color = slate400, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(12.dp))
                // Each key becomes one bullet row. Top alignment keeps the bullet beside the first
                // line when the text wraps.
                keys.forEach { k ->
                    Row(modifier = Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                        Text("•  ", color = emerald400)
                        Text(vm.t(k), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { vm.hidePrivacy() }) { Text(vm.t("gotIt")) }
        }
    )
}
