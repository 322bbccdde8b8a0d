/*
 * Renders the entry screen where a user starts a new room or joins one by typing a code. Every
 * visible label comes from vm.t, so the text follows the view model's current language. The only
 * local state is the typed join code; the buttons pass it, and every other action, straight to the
 * view model without checking anything here. The layout is one scrolling column: branding, an
 * encryption badge, the create/join card, a privacy note, and a row with the privacy link and the
 * language switch.
 */
package com.example.superchat.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.superchat.R
import com.example.superchat.SuperChatViewModel
import com.example.superchat.ui.theme.emerald400
import com.example.superchat.ui.theme.emerald500
import com.example.superchat.ui.theme.emerald950
import com.example.superchat.ui.theme.slate100
import com.example.superchat.ui.theme.slate400
import com.example.superchat.ui.theme.slate500
import com.example.superchat.ui.theme.slate700
import com.example.superchat.ui.theme.slate800
import com.example.superchat.ui.theme.slate900

@Composable
fun HomeScreen(vm: SuperChatViewModel) {
    // Holds the join code exactly as typed. Each keystroke replaces the whole value through
    // onValueChange. Because it is only remembered, it starts empty whenever this screen enters
    // composition again.
    var code by remember { mutableStateOf("") }
    // verticalScroll comes before padding, so the 24dp padding sits inside the scrolling content
    // and scrolls with it. With the order swapped, the padding would frame a fixed viewport
    // instead.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A scrolling column has unbounded height, so centering would not place content
        // vertically; fixed spacers such as this 40dp gap set the vertical position instead.
        Spacer(Modifier.height(40.dp))

        // Logo
        Image(
            painter = painterResource(id = R.drawable.logo_superchat),
            contentDescription = null,
            modifier = Modifier.size(96.dp).clip(RoundedCornerShape(24.dp))
        )
        Spacer(Modifier.height(12.dp))
        // The logo above has a null content description, so accessibility services treat it as
        // decorative and this app name text carries its meaning.
        Text(vm.t("appName"), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(
            vm.t("tagline"),
            style = MaterialTheme.typography.bodySmall,
            color = slate400,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 8.dp)
        )

        // E2EE badge
        Row(
            modifier = Modifier
                .padding(top = 14.dp)
                .clip(RoundedCornerShape(50))
                .background(emerald500.copy(alpha = 0.10f))
                .border(1.dp, emerald500.copy(alpha = 0.30f), RoundedCornerShape(50))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The enclosing row uses RoundedCornerShape(50), meaning 50 percent corners, which
            // makes a pill. The same shape goes to clip and border, so the 10 percent alpha fill
            // and the 30 percent alpha outline share one outline.
            Icon(Icons.Filled.Shield, contentDescription = null, tint = emerald400, modifier = Modifier.size(14.dp))
            Spacer(Modifier.size(6.dp))
            Text(vm.t("e2eeBadge"), style = MaterialTheme.typography.labelSmall, color = emerald400)
        }

        Spacer(Modifier.height(24.dp))

        // Create / join card
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = slate900,
            border = BorderStroke(1.dp, slate800),
            modifier = Modifier.fillMaxWidth()
        ) {
            Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.Start) {
                // Creating a room takes no input, so this button ignores whatever is in the join
                // field.
                Button(
                    onClick = { vm.createRoom() },
                    colors = ButtonDefaults.buttonColors(containerColor = emerald500, contentColor = emerald950),
                    modifier = Modifier.fillMaxWidth().height(52.dp)
                ) { Text(vm.t("createRoom"), fontWeight = FontWeight.SemiBold) }

                // Both dividers have weight 1f, so they split the width left after the label
                // equally. This centers the "or" text between two lines.
                Row(Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    HorizontalDivider(modifier = Modifier.weight(1f), color = slate800)
                    Text(vm.t("or"), modifier = Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.labelSmall, color = slate500)
                    HorizontalDivider(modifier = Modifier.weight(1f), color = slate800)
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the field take all the width that the 8dp spacer and the
                    // join button leave in this row.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        placeholder = { Text(vm.t("joinPlaceholder"), color = slate500) },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = slate100,
                            unfocusedTextColor = slate100,
                            focusedBorderColor = emerald400,
                            unfocusedBorderColor = slate700,
                            cursorColor = emerald400
                        ),
                        modifier = Modifier.weight(1f)
                    )
                    Spacer(Modifier.size(8.dp))
                    // The raw text is passed as is, including an empty or whitespace-only string.
                    // Any trimming or validation is up to joinRoom, and the field is not cleared
                    // after the call.
                    Button(
                        onClick = { vm.joinRoom(code) },
                        colors = ButtonDefaults.buttonColors(containerColor = slate800, contentColor = slate100),
                        modifier = Modifier.height(52.dp)
                    ) { Text(vm.t("joinRoom")) }
                }
            }
        }

        Spacer(Modifier.height(20.dp))

        Text(vm.t("privacyNoteHome"), style = MaterialTheme.typography.bodySmall, color = slate500, textAlign = TextAlign.Center)

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Opening the privacy view is delegated entirely to the view model; this screen keeps
            // no flag for it.
            TextButton(onClick = { vm.showPrivacy() }) {
                Icon(Icons.Filled.Lock, contentDescription = null, tint = emerald400, modifier = Modifier.size(16.dp))
                Spacer(Modifier.size(4.dp))
                Text(vm.t("readPrivacy"), style = MaterialTheme.typography.labelMedium, color = emerald400)
            }
            TextButton(onClick = { vm.toggleLang() }) {
                // Shows "PT" only when vm.lang equals exactly "pt-PT"; any other value shows "EN".
                // The label names the current language, not the one a press switches to, and it
                // changes on the next recomposition that reads the new vm.lang.
                Text(if (vm.lang == "pt-PT") "PT" else "EN", fontWeight = FontWeight.Bold)
            }
        }

        // Trailing space below the last row, on top of the column's 24dp padding, so the buttons
        // do not sit flush at the end of the scroll.
        Spacer(Modifier.height(24.dp))
    }
}
