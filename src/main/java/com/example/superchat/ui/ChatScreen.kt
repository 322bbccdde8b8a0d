/*
 * Renders a chat room screen from a SuperChatViewModel: a header with room details and actions, a
 * scrolling feed, an optional tray of file transfers, and an input bar. Every value shown is read
 * from the view model, and every button forwards to one of its methods. The only local state is
 * the draft text and the feed's scroll position. A side effect keyed on the feed's size scrolls
 * the list to the last entry whenever entries are added or removed. Private composables draw each
 * feed item type and each transfer row.
 */
package com.example.superchat.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.superchat.SuperChatViewModel
import com.example.superchat.model.CallUi
import com.example.superchat.model.FeedItem
import com.example.superchat.model.TransferDirection
import com.example.superchat.model.TransferItem
import com.example.superchat.model.TransferStatus
import com.example.superchat.ui.theme.emerald400
import com.example.superchat.ui.theme.emerald500
import com.example.superchat.ui.theme.emerald950
import com.example.superchat.ui.theme.rose500
import com.example.superchat.ui.theme.slate100
import com.example.superchat.ui.theme.slate300
import com.example.superchat.ui.theme.slate400
import com.example.superchat.ui.theme.slate500
import com.example.superchat.ui.theme.slate700
import com.example.superchat.ui.theme.slate800
import com.example.superchat.ui.theme.slate900
import com.example.superchat.util.Utils

@Composable
fun ChatScreen(vm: SuperChatViewModel) {
    // The draft lives only in this composition. Plain remember does not keep it across a
    // configuration change. It is cleared only after a non-blank draft has been handed to
    // sendMessage.
    var input by remember { mutableStateOf("") }
    // The same state object is given to the LazyColumn and to the auto-scroll effect, so the
    // effect moves the list that is on screen.
    val listState = rememberLazyListState()

    // When the picker is dismissed, the callback gets an empty list, and the guard then skips
    // sendFiles. One or more picked documents go to the view model in a single call.
    val filePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isNotEmpty()) vm.sendFiles(uris)
    }

    // Auto-scroll to the newest item.
    LaunchedEffect(vm.feed.size) {
        // The effect restarts only when the size changes, so an item edited in place does not
        // trigger a scroll. With 5 entries it scrolls to index 4. A restart cancels any scroll
        // animation still running, and an empty feed never scrolls.
        val count = vm.feed.size
        if (count > 0) listState.animateScrollToItem(count - 1)
    }

    // Only the status bar inset is applied here. The keyboard and navigation bar insets are
    // applied on the input bar at the bottom.
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        // Header.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.ChatBubble, null,
                Modifier.size(30.dp).clip(RoundedCornerShape(8.dp))
                    .background(emerald500.copy(alpha = 0.15f)).padding(5.dp),
                tint = emerald400,
            )
            Spacer(Modifier.width(10.dp))
            // The text column takes all width left over by the fixed-size icons and buttons, so a
            // long room id is cut with an ellipsis instead of pushing them off screen. A null
            // roomId shows as an empty line.
            Column(Modifier.weight(1f)) {
                Text(vm.t("roomLabel"), style = MaterialTheme.typography.titleSmall)
                Text(
                    vm.roomId ?: "", color = slate400, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The dot is emerald while vm.connected is true and slate otherwise.
            Box(
                Modifier.size(8.dp).clip(CircleShape)
                    .background(if (vm.connected) emerald400 else slate700)
            )
            IconButton(onClick = { vm.copyCode() }) {
                Icon(Icons.Filled.ContentCopy, vm.t("copyCode"), tint = slate300)
            }
            // Calling is only possible while callUi is CallUi.None. The tint follows the same
            // check, so the icon turns grey whenever any other call state is active.
            IconButton(onClick = { vm.requestCall() }, enabled = vm.callUi is CallUi.None) {
                Icon(
                    Icons.Filled.Videocam, vm.t("call"),
                    tint = if (vm.callUi is CallUi.None) emerald400 else slate500,
                )
            }
            TextButton(onClick = { vm.toggleLang() }) {
                // The label shows the current language. "PT" appears only for the exact value
                // "pt-PT", and any other lang value shows "EN".
                Text(if (vm.lang == "pt-PT") "PT" else "EN", fontWeight = FontWeight.Bold)
            }
            IconButton(onClick = { vm.leaveRoom() }) {
                Icon(Icons.Filled.Logout, vm.t("leave"), tint = rose500)
            }
        }
        HorizontalDivider(color = slate800)

        // Feed.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(), state = listState,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The index is ignored, and no keys are given, so items are identified by their
            // position in vm.feed.
            itemsIndexed(vm.feed) { _, item ->
                when (item) {
                    is FeedItem.SystemNote -> SystemNote(item.text, vm)
                    is FeedItem.Message -> MessageBubble(item, vm)
                    is FeedItem.FileCard -> FileCardBubble(item, vm)
                }
            }
        }

        // Transfers tray.
        if (vm.transfers.isNotEmpty()) {
            // The tray is at most 160 dp tall, scrolls, and appears only while `vm.transfers` has
            // entries.
            Column(
                Modifier.fillMaxWidth().heightIn(max = 160.dp).background(slate900)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                Text(vm.t("transfers"), color = slate400, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(4.dp))
                // Rows sit in a plain scrolling Column, not a lazy list, so every transfer is
                // composed even when the tray is scrolled.
                vm.transfers.forEach { TransferRow(it, vm) }
            }
        }

        // Input bar.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp)
                .imePadding().navigationBarsPadding(),
            verticalAlignment = Alignment.Bottom,
        ) {
            IconButton(onClick = { filePicker.launch(arrayOf("*/*")) }) {
                Icon(Icons.Filled.AttachFile, vm.t("attach"), tint = slate300)
            }
            // The field grows to four lines and then scrolls inside itself. The keyboard Send
            // action uses the same blank check as the send button, so a draft made only of
            // whitespace stays in place and is not sent.
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text(vm.t("msgPlaceholder"), color = slate500) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = {
                    if (input.isNotBlank()) { vm.sendMessage(input); input = "" }
                }),
                maxLines = 4,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = emerald400,
                    unfocusedBorderColor = slate700,
                    cursorColor = emerald400,
                    focusedTextColor = slate100,
                    unfocusedTextColor = slate100,
                ),
            )
            // This button repeats the keyboard action's logic exactly. If you change the rule in
            // one place, change it in the other too, or the two ways of sending will behave
            // differently.
            IconButton(onClick = {
                if (input.isNotBlank()) { vm.sendMessage(input); input = "" }
            }) {
                Icon(
                    Icons.Filled.Send, vm.t("send"),
                    modifier = Modifier.padding(6.dp).clip(CircleShape)
                        .background(emerald500),
                    tint = emerald950,
                )
            }
        }
    }
}

/**
 * Draws a feed note as a centred, muted label that spans the full width, with no bubble behind it.
 */
@Composable
private fun SystemNote(text: String, vm: SuperChatViewModel) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth(),
        color = slate400,
        style = MaterialTheme.typography.labelMedium,
        textAlign = TextAlign.Center,
    )
}

/**
 * Outgoing messages (isOut) align to the end and are emerald. Incoming messages align to the start
 * and are slate. The bottom corner on the sender's side is 4 dp instead of 16 dp, which gives the
 * bubble its tail.
 */
@Composable
private fun MessageBubble(item: FeedItem.Message, vm: SuperChatViewModel) {
    val mine = item.isOut
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        // The background is applied before the padding, so the 12 by 8 dp padding sits inside the
        // coloured bubble.
        Text(
            item.text,
            modifier = Modifier.background(
                if (mine) emerald500 else slate800,
                RoundedCornerShape(
                    topStart = 16.dp, topEnd = 16.dp,
                    bottomStart = if (mine) 16.dp else 4.dp,
                    bottomEnd = if (mine) 4.dp else 16.dp,
                ),
            ).padding(horizontal = 12.dp, vertical = 8.dp),
            color = if (mine) emerald950 else slate100,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Draws a file shared in the feed as a rounded card with a status icon, the file name and its
 * formatted size. Side and colours follow isOut, in the same way as MessageBubble.
 */
@Composable
private fun FileCardBubble(item: FeedItem.FileCard, vm: SuperChatViewModel) {
    val mine = item.isOut
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        Column(
            Modifier.background(if (mine) emerald500 else slate800, RoundedCornerShape(16.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only DONE and ERROR get their own icons. ACTIVE and any other status fall back
                // to the paperclip.
                val icon = when (item.status) {
                    TransferStatus.DONE -> Icons.Filled.CheckCircle
                    TransferStatus.ERROR -> Icons.Filled.Error
                    else -> Icons.Filled.AttachFile
                }
                Icon(icon, null, Modifier.size(18.dp), tint = if (mine) emerald950 else slate100)
                Spacer(Modifier.width(8.dp))
                Column {
                    // The name is kept to one line with an ellipsis. The card has no width limit,
                    // so a long name widens the card up to the available row width.
                    Text(
                        item.name,
                        color = if (mine) emerald950 else slate100,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        Utils.formatBytes(item.size),
                        color = if (mine) emerald950.copy(alpha = 0.7f) else slate400,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * Draws one transfer in the tray. The top line shows an arrow for the direction (up for SEND, down
 * otherwise), the name and the byte progress. Below it is a status line.
 */
@Composable
private fun TransferRow(tr: TransferItem, vm: SuperChatViewModel) {
    Column(Modifier.padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (tr.direction == TransferDirection.SEND) "↑" else "↓",
                color = emerald400, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(8.dp))
            // The weight lets the name take the space left after the arrow and the byte counts, so
            // the counts stay fully visible while the name is cut off.
            Text(
                tr.name, modifier = Modifier.weight(1f), color = slate100,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
            // Both counts go through Utils.formatBytes, for example the received bytes against the
            // total size of a transfer in progress.
            Text(
                "${Utils.formatBytes(tr.received)} / ${Utils.formatBytes(tr.size)}",
                color = slate400, style = MaterialTheme.typography.labelSmall,
            )
        }
        Spacer(Modifier.height(4.dp))
        // DONE and ERROR show a short translated label in place of a bar. ACTIVE shows a
        // full-width bar filled by tr.progress, where 1 means a full bar. Passing progress as a
        // lambda lets the bar read the current value when it draws.
        when (tr.status) {
            TransferStatus.DONE -> Text(
                vm.t("transferDone"), color = emerald400,
                style = MaterialTheme.typography.labelSmall,
            )
            TransferStatus.ERROR -> Text(
                vm.t("transferError"), color = rose500,
                style = MaterialTheme.typography.labelSmall,
            )
            TransferStatus.ACTIVE -> LinearProgressIndicator(
                progress = { tr.progress },
                modifier = Modifier.fillMaxWidth().height(4.dp)
                    .clip(CircleShape),
                color = emerald400, trackColor = slate700,
            )
        }
    }
}
