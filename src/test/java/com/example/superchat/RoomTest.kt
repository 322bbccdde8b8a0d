/*
 * Drives rooms end to end through AppUser instances built on one compose rule, checking each view
 * model's screen, roomId, feed notes and connected flag alongside on-screen text. setUp starts a
 * node signalling process and points fresh preferences at its URL; tearDown calls AppUser.closeAll
 * and then stops that process. Expected texts come from vm.t lookups, so the checks follow the
 * translation table rather than fixed strings. The last test fetches TURN credentials from a
 * second process started with TURN settings, then reads by reflection the ICE servers that
 * WebRTCManager builds from them.
 */
package com.example.superchat

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.superchat.model.FeedItem
import com.example.superchat.model.Screen
import com.example.superchat.p2p.PeerServer
import com.example.superchat.p2p.SignalingClient
import com.example.superchat.p2p.WebRTCManager
import java.net.ServerSocket
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.webrtc.PeerConnection

/** Jobs 4 to 7 and 13 to 15: rooms through the signalling stand-in, between app instances. */
@RunWith(AndroidJUnit4::class)
class RoomTest {
    /**
     * Launches no activity itself; every AppUser in a test is built on this one rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Its port is fixed when it is built, so stopping and starting it again within a test brings
     * it back on the same URL.
     */
    private val signaling = SignalingStandIn()

    /**
     * start() returns only after the process has printed its listening line, so the URL handed to
     * freshPrefs already answers.
     */
    @Before fun setUp() = freshPrefs(signaling.start().url)

    /**
     * The apps are closed while signalling is still up; stop() then destroys the node process and
     * waits for it to exit.
     */
    @After fun tearDown() {
        AppUser.closeAll()
        signaling.stop()
    }

    /**
     * The !! fails the test with a NullPointerException when the clipboard holds no clip.
     */
    private fun clipboard() =
        (appContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /**
     * Only the feed's system notes, in feed order; other FeedItem kinds are left out.
     */
    private fun notes(user: AppUser) = user.vm.feed.filterIsInstance<FeedItem.SystemNote>().map { it.text }

    @Test fun createOpensTheChatCopiesTheCodeAndAnnouncesIt() {
        val user = AppUser(rule)
        val code = user.createRoom()
        // Six characters, each a lowercase letter or a digit, e.g. "k3x9qa".
        assertTrue(code.matches(Regex("[a-z0-9]{6}")))
        assertEquals(code, clipboard())
        val announced = user.vm.t("roomCreated").replace("{code}", code)
        user.literal(code).assertIsDisplayed()
        // Exactly two nodes, the feed note and the toast; a missing or extra copy keeps the wait
        // going.
        await("note and toast") { rule.onAllNodes(hasText(announced)).fetchSemanticsNodes().size == 2 }
    }

    @Test fun joinNormalisesTheCodeAndRefusesUnknownFullAndEmptyCodes() {
        val creator = AppUser(rule)
        val code = creator.createRoom()
        val joiner = AppUser(rule)
        // Padded with spaces and in capitals, yet roomId must come out as the creator's lowercase
        // code.
        joiner.joinRoom("  ${code.uppercase()} ")
        await("joined") { joiner.vm.screen == Screen.CHAT }
        assertEquals(code, joiner.vm.roomId)
        joiner.literal("Sala $code").assertIsDisplayed()

        val third = AppUser(rule)
        third.joinRoom("no such room")
        third.awaitToast(third.vm.t("roomNotFound"))
        // The real code, but creator and joiner already fill the room, so roomFull comes and the
        // user stays on HOME.
        third.joinRoom(code)
        third.awaitToast(third.vm.t("roomFull"))
        assertEquals(Screen.HOME, third.vm.screen)

        val idle = AppUser(rule)
        idle.joinRoom("   ")
        // No toast is awaited for a blank code, so waitForIdle lets any work from the tap finish
        // before checking that nothing happened: still HOME, no WebRTCManager.
        rule.waitForIdle()
        assertEquals(Screen.HOME, idle.vm.screen)
        assertNull(idle.vm.webrtcManager)
    }

    @Test fun peersMeetAndConnect() {
        val (creator, _) = meet(rule)
        assertTrue(creator.vm.t("peerJoined") in notes(creator))
    }

    @Test fun candidatesThatComeBeforeTheirRemoteDescriptionIsSetAreKept() {
        // Passed on the sender's thread, each side's candidate comes while the description sent
        // just before it is still being set.
        val peers = LinkedPeers()
        peers.joiner.createChannels()
        await("ICE connected, channels open") { peers.creator.chatReady && peers.joiner.chatReady }
    }

    @Test fun copyCodeThenLeaveRoomOrCloseTheApp() {
        val (creator, joiner) = meet(rule)
        (appContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(android.content.ClipData.newPlainText("", ""))
        creator.button("copyCode").performClick()
        creator.awaitToast(creator.vm.t("copied"))
        assertEquals(creator.vm.roomId, clipboard())

        joiner.button("leave").performClick()
        await("back home") { joiner.vm.screen == Screen.HOME }
        assertTrue(joiner.vm.feed.isEmpty() && joiner.vm.transfers.isEmpty() && joiner.vm.webrtcManager == null)
        joiner.text("createRoom").assertIsDisplayed()
        // The creator stays in the room: peerLeft and notConnected arrive and connected goes
        // false, but roomId stays set for the next user to join.
        await("peer left") { creator.vm.t("peerLeft") in notes(creator) }
        creator.awaitToast(creator.vm.t("notConnected"))
        assertFalse(creator.vm.connected)

        // Someone else takes the free place and connects; closing the app leaves the room too.
        val next = AppUser(rule).apply { joinRoom(creator.vm.roomId!!) }
        await("connected again") { creator.vm.connected }
        next.close()
        // Two peerLeft notes: one from the joiner's leave, one from closing next.
        await("peer left on close") { notes(creator).count { it == creator.vm.t("peerLeft") } == 2 }
    }

    @Test fun aClosedSignallingPortShowsSignalingError() {
        // ServerSocket(0) takes a free port and releases it at once, so nothing listens there and
        // creating a room must fail with signalingError.
        freshPrefs("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/signal")
        val user = AppUser(rule)
        user.click("createRoom")
        user.awaitToast(user.vm.t("signalingError"))
        assertEquals(Screen.HOME, user.vm.screen)
    }

    @Test fun afterTheServerRestartsBothRejoinTheirRoom() {
        val (creator, joiner) = meet(rule)
        signaling.stop()
        signaling.start()
        await("rejoined", 30_000) {
            listOf(creator, joiner).all { it.vm.t("reconnecting") in notes(it) }
        }
        // A third user gets roomFull, which shows both rejoined the same room on the restarted
        // server.
        val third = AppUser(rule)
        third.joinRoom(creator.vm.roomId!!)
        third.awaitToast(third.vm.t("roomFull"))
    }

    @Test fun turnCredentialsBecomeIceServersAfterStun() {
        val secret = "s3cret"
        SignalingStandIn(mapOf("TURN_URLS" to "turn:127.0.0.1:3478,turns:127.0.0.1:5349", "TURN_SECRET" to secret)).start().use { turn ->
            val servers = runBlocking { SignalingClient(turn.url).fetchTurnCredentials() }
            assertEquals(listOf("turn:127.0.0.1:3478", "turns:127.0.0.1:5349"), servers.map { it.urls })
            // The username is "<expiry>:<rest>", with expiry in Unix seconds that must lie in the
            // future.
            val (expiry, _) = servers[0].username.split(":")
            assertTrue(expiry.toLong() > System.currentTimeMillis() / 1000)
            // The credential must be Base64 of the HMAC-SHA1 of the whole username keyed with the
            // shared secret.
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA1")) }
            assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(servers[0].username.toByteArray())), servers[0].credential)

            val manager = WebRTCManager(appContext())
            manager.setTurnServers(servers + PeerServer("stun:127.0.0.1:3478"))
            manager.initP2P()
            // Private fields read by reflection: WebRTCManager's peerConnection, then that
            // connection's configuration.
            val pc = WebRTCManager::class.java.getDeclaredField("peerConnection").apply { isAccessible = true }.get(manager)
            @Suppress("UNCHECKED_CAST")
            val config = PeerConnection::class.java.getDeclaredField("configuration").apply { isAccessible = true }.get(pc) as PeerConnection.RTCConfiguration
            // The built-in Google STUN server comes first, then the given servers in order: four
            // entries in all.
            assertEquals(listOf("stun:stun.l.google.com:19302", "turn:127.0.0.1:3478", "turns:127.0.0.1:5349", "stun:127.0.0.1:3478"), config.iceServers.map { it.urls[0] })
            // Index 2 of the config holds servers[1], since index 0 is the built-in STUN entry;
            // the credential arrives as the password.
            assertEquals(servers[1].username, config.iceServers[2].username)
            assertEquals(servers[1].credential, config.iceServers[2].password)
            // The plain STUN PeerServer carries no username, so the builder's empty default stays.
            assertEquals("", config.iceServers[3].username)
            manager.dispose()
        }
        // No TURN configured, or no server at all: STUN only.
        assertEquals(emptyList<PeerServer>(), runBlocking { SignalingClient(signaling.url).fetchTurnCredentials() })
        signaling.stop()
        assertEquals(emptyList<PeerServer>(), runBlocking { SignalingClient(signaling.url).fetchTurnCredentials() })
    }
}
