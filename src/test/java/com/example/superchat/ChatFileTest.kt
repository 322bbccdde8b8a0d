/*
 * Checks chat messages and file transfers between two app instances that meet through the
 * SignalingStandIn. Files reach the app through the document picker or through sendFiles, and
 * received ones are saved into MediaStoreDouble, whose rows the tests read back. Some tests write
 * raw frames straight onto the creator's private file channel, a JSON file-meta text frame
 * followed by binary chunks. These frames make the receiver see a bad hash, a sender that leaves
 * mid-file or a file shorter than announced, and the tests check that the transfers on both sides
 * end in ERROR.
 */
package com.example.superchat

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.superchat.model.FeedItem
import com.example.superchat.model.TransferDirection
import com.example.superchat.model.TransferStatus
import com.example.superchat.p2p.WebRTCManager
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.webrtc.DataChannel

/** Jobs 8 and 9: chat and files between two app instances in one room. */
@RunWith(AndroidJUnit4::class)
class ChatFileTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val signaling = SignalingStandIn()

    /**
     * Installing the media double before any user starts lets the receiver save into Downloads.
     */
    @Before fun setUp() {
        freshPrefs(signaling.start().url)
        MediaStoreDouble.install()
    }

    /**
     * Closes activities before stopping the server so no connection outlives the test.
     */
    @After fun tearDown() {
        AppUser.closeAll()
        signaling.stop()
    }

    /**
     * The private file channel, used to send frames that the app's own send path would never
     * build.
     */
    private fun fileChannel(user: AppUser) =
        WebRTCManager::class.java.getDeclaredField("dcFile").apply { isAccessible = true }.get(user.vm.webrtcManager) as DataChannel

    /**
     * Pairs of text and whether the message is outgoing, in feed order.
     */
    private fun messages(user: AppUser) = user.vm.feed.filterIsInstance<FeedItem.Message>().map { it.text to it.isOut }

    @Test fun messagesGoBothWays() {
        val (creator, joiner) = meet(rule)
        creator.type("Olá, tudo bem?")
        creator.button("send").performClick()
        await("message arrives") { messages(joiner) == listOf("Olá, tudo bem?" to false) }
        assertEquals(listOf("Olá, tudo bem?" to true), messages(creator))

        // The padding checks that both sides store the message trimmed to "Sim!".
        joiner.type("  Sim!  ")
        // Sends with the keyboard's action rather than the send button.
        rule.onNode(hasSetTextAction() and hasText("  Sim!  ")).performImeAction()
        await("reply arrives") { messages(creator).size == 2 }
        assertEquals("Sim!" to false, messages(creator)[1])
        assertEquals("Sim!" to true, messages(joiner)[1])
    }

    /**
     * A lone user in a room: the blank draft sends nothing, and the non-blank one is refused with
     * notConnected because no peer channel is open.
     */
    @Test fun nothingIsSentBeforeTheChannelOpensNorFromABlankDraft() {
        val user = AppUser(rule)
        user.createRoom()
        user.type("   ")
        user.button("send").performClick()
        user.type("cedo demais")
        user.button("send").performClick()
        user.awaitToast(user.vm.t("notConnected"))
        // Neither attempt may add a message to the feed.
        assertTrue(messages(user).isEmpty())
    }

    @Test fun pickedFilesArriveVerifiedAndSaved() {
        val (creator, joiner) = meet(rule)
        val dir = File(appContext().cacheDir, "picked").apply { mkdirs() }
        // Seeded with 7, so the bytes are the same on every run; 40,000 bytes is more than one
        // 16,384-byte chunk.
        val big = File(dir, "video.bin").apply { writeBytes(Random(7).nextBytes(40_000)) }
        val small = File(dir, "nota.txt").apply { writeText("uma nota") }

        creator.button("attach").performClick()
        // The attach button must have started a document picker for a result.
        val picker = shadowOf(creator.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val picked = Intent().apply {
            // Two picked URIs in clipData; the transfers keep this order, big file first.
            clipData = ClipData.newRawUri("", Uri.fromFile(big)).apply { addItem(ClipData.Item(Uri.fromFile(small))) }
        }
        shadowOf(creator.activity).receiveResult(picker.intent, Activity.RESULT_OK, picked)

        for (user in listOf(creator, joiner)) {
            await("both transfers done") {
                user.vm.transfers.size == 2 && user.vm.transfers.all { it.status == TransferStatus.DONE && it.received == it.size }
            }
            // Same names and sizes on both sides; "uma nota" is 8 bytes.
            assertEquals(listOf("video.bin" to 40_000L, "nota.txt" to 8L), user.vm.transfers.map { it.name to it.size })
            assertEquals(2, user.vm.feed.count { it is FeedItem.FileCard && it.status == TransferStatus.DONE })
        }
        assertTrue(joiner.vm.transfers.all { it.direction == TransferDirection.RECEIVE })
        joiner.awaitToast("${joiner.vm.t("savedToDownloads")}: Downloads/SuperChat/nota.txt")
        // Maps each saved display name to its stored relative path and the bytes written to its
        // file.
        val saved = MediaStoreDouble.rows.values.associate { (values, file) -> values.getAsString("_display_name") to (values.getAsString("relative_path") to file.readBytes()) }
        assertEquals("Download/SuperChat" to big.readBytes().toList(), saved.getValue("video.bin").let { it.first to it.second.toList() })
        assertEquals("uma nota", String(saved.getValue("nota.txt").second))
        // 4 labels: two files shown on each of the two users' screens.
        rule.onAllNodes(hasText(joiner.vm.t("transferDone"))).assertCountEquals(4) // both trays, both files
    }

    /**
     * The hash is taken over the reversed bytes, so it cannot match what is sent.
     */
    @Test fun bytesThatDoNotMatchTheAnnouncedHashEndInError() {
        val (creator, joiner) = meet(rule)
        val sent = Random(1).nextBytes(20_000)
        val hash = MessageDigest.getInstance("SHA-256").digest(sent.reversedArray()).joinToString("") { "%02x".format(it) }
        val meta = JSONObject().put("type", "file-meta").put("id", "f1").put("name", "x.bin").put("size", sent.size).put("chunks", 2).put("hash", hash)
        val channel = fileChannel(creator)
        // Registers the outgoing transfer on the creator's side, which these raw frames would
        // otherwise not create.
        creator.vm.onOutgoingFileMeta(meta)
        // Meta goes as a text frame (binary false); the 20,000 bytes follow as one binary frame.
        channel.send(DataChannel.Buffer(ByteBuffer.wrap(meta.toString().toByteArray()), false))
        channel.send(DataChannel.Buffer(ByteBuffer.wrap(sent), true))

        joiner.awaitToast(joiner.vm.t("fileCorrupt"))
        for (user in listOf(creator, joiner)) {
            // The receiver finds the mismatch, yet the sender's transfer must end in ERROR as
            // well.
            await("error on both sides") { user.vm.transfers.singleOrNull()?.status == TransferStatus.ERROR }
        }
        assertEquals(TransferStatus.ERROR, (joiner.vm.feed.last() as FeedItem.FileCard).status)
    }

    /**
     * Meta announces 40,000 bytes in 3 chunks, and only the first 16,384-byte chunk is ever sent.
     */
    @Test fun aFileCutOffByTheSenderLeavingEndsInErrorAndIsDropped() {
        val (creator, joiner) = meet(rule)
        val meta = JSONObject().put("type", "file-meta").put("id", "f2").put("name", "y.bin").put("size", 40_000).put("chunks", 3).put("hash", "")
        val channel = fileChannel(creator)
        channel.send(DataChannel.Buffer(ByteBuffer.wrap(meta.toString().toByteArray()), false))
        channel.send(DataChannel.Buffer(ByteBuffer.wrap(ByteArray(16_384)), true))
        await("first chunk written") { joiner.vm.transfers.singleOrNull()?.received == 16_384L }

        // The sender leaves with the file unfinished.
        creator.button("leave").performClick()
        await("cut-off file in error") { joiner.vm.transfers.single().status == TransferStatus.ERROR }
        // The receiver's partial ".part" file must be removed from the cache once the transfer
        // fails.
        assertEquals(emptyList<String>(), appContext().cacheDir.list()!!.filter { it.endsWith(".part") })
    }

    /**
     * The provider reports 40,000 bytes while only 20,000 can be read, so the sender runs out
     * before the announced size.
     */
    @Test fun aFileThatEndsBeforeItsSizeEndsInErrorAndTheNextOneArrives() {
        val (creator, joiner) = meet(rule)
        // A document whose provider gives a size larger than what it reads.
        val short = appContext().contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(OpenableColumns.DISPLAY_NAME, "short.bin"); put(OpenableColumns.SIZE, 40_000L)
        })!!
        appContext().contentResolver.openOutputStream(short)!!.use { it.write(ByteArray(20_000)) }
        // sendFiles reads the size from the provider column, so it announces 40,000.
        creator.vm.sendFiles(listOf(short))
        for (user in listOf(creator, joiner)) {
            await("short file in error") { user.vm.transfers.singleOrNull()?.status == TransferStatus.ERROR }
        }

        val next = File(appContext().cacheDir, "next.txt").apply { writeText("seguinte") }
        creator.vm.sendFiles(listOf(Uri.fromFile(next)))
        // A later file must still finish, so the failed transfer does not block the channel.
        await("next file arrives") { joiner.vm.transfers.getOrNull(1)?.status == TransferStatus.DONE }
    }
}
