/*
 * Drives video calls end to end under Robolectric. Each test launches app instances through
 * AppUser, meets them in a room over the SignalingStandIn, then taps the call overlay and reads
 * private WebRTCManager fields by reflection to check tracks, renderers and the capturer. setUp
 * points fresh preferences at the signalling server and registers a back camera "0" and a front
 * camera "1", which the camera tests rely on. Overlay buttons are found by position from the end
 * of the clickable nodes, so their order on screen is part of what these tests fix. One test skips
 * the UI and links two managers directly so that their offers cross.
 */
package com.example.superchat

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.superchat.model.CallUi
import com.example.superchat.p2p.WebRTCManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.AudioTrack
import org.webrtc.Camera2Capturer
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/** Jobs 10 to 12: video calls between two app instances in one room. */
@RunWith(AndroidJUnit4::class)
class CallTest {
    /**
     * Empty rule: the activities come from AppUser's ActivityScenario launches, and the rule only
     * finds nodes and drives the clock.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Started in setUp, and its URL goes into the fresh preferences, so every AppUser in a test
     * signals through this one server.
     */
    private val signaling = SignalingStandIn()
    /**
     * Order matters: deniedPermissionShowsMediaError asserts that the app requests exactly this
     * list.
     */
    private val media = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    /**
     * Prefs come first so that users launched later read the signalling URL; the cameras are
     * registered before any capturer asks for them.
     */
    @Before fun setUp() {
        freshPrefs(signaling.start().url)
        val cameras = shadowOf(appContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager)
        // Id "0" faces back and "1" faces front; a call is expected to open "1", and switching
        // moves it to "0".
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            cameras.addCamera(id, characteristics)
        }
    }

    /**
     * Activities close before the server stops, so no open connection is left behind for the next
     * test.
     */
    @After fun tearDown() {
        AppUser.closeAll()
        signaling.stop()
    }

    /**
     * Tests that call this skip the permission request; deniedPermissionShowsMediaError leaves it
     * out so that the request is made.
     */
    private fun grantMedia() = shadowOf(appContext() as Application).grantPermissions(*media)

    /** The clickable nodes of a user's screen in drawing order: an overlay's buttons come last. */
    private fun AppUser.buttons(): SemanticsNodeInteractionCollection = rule.onAllNodes(hasClickAction() and inActivity(activity))

    /**
     * Index 0 is the last clickable node. In an active call 0 is camera, 1 hang up, 2 mic and 3
     * switch camera; on the incoming overlay 0 is accept and 1 is decline.
     */
    private fun AppUser.lastButton(fromEnd: Int) = buttons().let { it[it.fetchSemanticsNodes().size - 1 - fromEnd] }

    /**
     * The consent dialog must appear before anything starts; accepting it goes on to the media
     * step.
     */
    private fun AppUser.call() {
        button("call").performClick()
        text("consentTitle").assertExists()
        click("accept")
    }

    /**
     * Reads a private field by name; getDeclaredField throws when the name no longer exists, and a
     * null field gives null.
     */
    private inline fun <reified T> WebRTCManager.field(name: String): T? =
        WebRTCManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T?

    private fun VideoTrack.sinks(): List<*> = VideoTrack::class.java.getDeclaredField("sinks").apply { isAccessible = true }.get(this) as List<*>

    /**
     * True only when the remote track's sinks include the manager's current remote renderer; false
     * while the manager or the track is still missing.
     */
    private fun AppUser.remoteVideoShown(): Boolean {
        val manager = vm.webrtcManager ?: return false
        val track = manager.field<VideoTrack>("remoteVideoTrack") ?: return false
        return track.sinks().any { it is SurfaceViewRenderer && it === manager.field<SurfaceViewRenderer>("remoteRenderer") }
    }

    /**
     * The callee accepts twice: once on the incoming overlay and once in its own consent dialog.
     */
    @Test fun callOutAndAcceptShowBothOverlaysWithTheOtherSidesVideo() {
        grantMedia()
        val (caller, callee) = meet(rule)
        caller.call()
        await("caller in call") { caller.vm.callUi == CallUi.Active("connected") }
        caller.text("connected").assertExists()
        await("incoming call") { callee.vm.callUi == CallUi.Incoming }
        callee.text("incomingCall").assertExists()

        // Index 0 is the accept button of the incoming overlay.
        callee.lastButton(0).performClick() // accept
        callee.text("consentTitle").assertExists()
        callee.click("accept")
        await("callee in call") { callee.vm.callUi == CallUi.Active("connected") }
        await("video both ways") { callee.remoteVideoShown() && caller.remoteVideoShown() }
        val manager = callee.vm.webrtcManager!!
        val local = manager.field<SurfaceViewRenderer>("localRenderer")!!
        // The local preview is mirrored, as suits the front camera that a call opens.
        assertTrue(SurfaceViewRenderer::class.java.getDeclaredField("mirror").apply { isAccessible = true }.getBoolean(local))

        // Turning the phone draws the call in new views: the tracks leave the old ones.
        callee.recreate()
        // Wait until recreation has built a new local renderer before comparing sinks.
        await("new views") { manager.field<SurfaceViewRenderer>("localRenderer") !== local }
        for ((track, renderer) in listOf("localVideoTrack" to "localRenderer", "remoteVideoTrack" to "remoteRenderer")) {
            // Each track must have exactly one sink, the current renderer; a leftover old view
            // would make the list longer.
            assertEquals(listOf(manager.field<SurfaceViewRenderer>(renderer)), manager.field<VideoTrack>(track)!!.sinks())
        }
    }

    /**
     * Runs without UI or signalling server: LinkedPeers passes each signal straight to the other
     * manager.
     */
    @Test fun offersThatCrossStillNegotiateBothCalls() {
        val peers = LinkedPeers()
        // The joiner opens the channels; chatReady on both sides means the connection is up before
        // any media.
        peers.joiner.createChannels()
        await("connected") { peers.creator.chatReady && peers.joiner.chatReady }
        // Both call at once: each one's offer is made before the other's arrives.
        peers.holding = true
        peers.creator.startLocalMedia()
        peers.joiner.startLocalMedia()
        // Two queued deliveries, one from each side, are what both offers produce.
        await("both offers made") { peers.held.size == 2 }
        // Delivers the queued signals in the order they were made.
        peers.release()
        await("each side has the other's video") {
            listOf(peers.creator, peers.joiner).all { it.field<VideoTrack>("remoteVideoTrack") != null }
        }
    }

    @Test fun declineClosesTheIncomingCall() {
        grantMedia()
        val (caller, callee) = meet(rule)
        caller.call()
        await("incoming call") { callee.vm.callUi == CallUi.Incoming }
        // Index 1 on the incoming overlay is decline.
        callee.lastButton(1).performClick() // decline
        await("overlay closed") { callee.vm.callUi == CallUi.None }
        callee.text("incomingCall").assertDoesNotExist()
        // Declining must not start the callee's camera: no local video track exists.
        assertNull(callee.vm.webrtcManager!!.field<VideoTrack>("localVideoTrack"))
        // The caller's call was already connected, so the decline leaves it as it is.
        rule.waitForIdle()
        assertEquals(CallUi.Active("connected"), caller.vm.callUi)
    }

    @Test fun micAndCameraToggleSwitchCameraHangUpAndPeerLeaving() {
        grantMedia()
        val (caller, callee) = meet(rule)
        caller.call()
        await("in call") { caller.vm.callUi is CallUi.Active }
        val manager = caller.vm.webrtcManager!!
        val capturer = manager.field<Camera2Capturer>("videoCapturer")!!
        // Name "1" is the front camera registered in setUp.
        assertEquals("1", capturer.cameraName) // the front camera
        assertTrue(capturer.isCapturing)

        // Each toggle is awaited through the UI state and then confirmed on the track itself.
        caller.lastButton(2).performClick() // mic
        await("mic off") { (caller.vm.callUi as CallUi.Active).micOn == false }
        assertFalse(manager.field<AudioTrack>("localAudioTrack")!!.enabled())
        caller.lastButton(0).performClick() // camera
        await("camera off") { (caller.vm.callUi as CallUi.Active).camOn == false }
        assertFalse(manager.field<VideoTrack>("localVideoTrack")!!.enabled())
        caller.lastButton(2).performClick()
        await("mic on") { (caller.vm.callUi as CallUi.Active).micOn }
        caller.lastButton(3).performClick() // switch camera
        // Switching cameras reuses the same capturer, whose camera name changes to the back camera
        // "0".
        await("back camera") { capturer.cameraName == "0" }

        caller.lastButton(1).performClick() // hang up
        await("call ended") { caller.vm.callUi == CallUi.None }
        // Hanging up stops capture and releases the local video track.
        assertFalse(capturer.isCapturing)
        assertNull(manager.field<VideoTrack>("localVideoTrack"))
        caller.text("connected").assertDoesNotExist()

        // In a call again, the other side leaving the room ends it.
        caller.button("call").performClick()
        await("in call again") { caller.vm.callUi is CallUi.Active }
        callee.button("leave").performClick()
        // The end must come from the peer leaving: the state is None and the feed holds the
        // peerLeft text.
        await("call ended by peer-left") { caller.vm.callUi == CallUi.None && caller.vm.t("peerLeft") in caller.vm.feed.toString() }
    }

    /**
     * Declining consent starts nothing, and the next tap asks for consent again.
     */
    @Test fun declinedConsentStartsNothing() {
        grantMedia()
        val (caller, _) = meet(rule)
        caller.button("call").performClick()
        caller.click("decline")
        caller.text("consentTitle").assertDoesNotExist()
        rule.waitForIdle()
        assertEquals(CallUi.None, caller.vm.callUi)
        assertNull(caller.vm.webrtcManager!!.field<VideoTrack>("localVideoTrack"))
        caller.button("call").performClick()
        caller.text("consentTitle").assertExists()
    }

    /**
     * No grantMedia here, so the app has to request the permissions.
     */
    @Test fun deniedPermissionShowsMediaError() {
        val (caller, _) = meet(rule)
        caller.call()
        await("permission asked") { shadowOf(caller.activity).lastRequestedPermission != null }
        val request = shadowOf(caller.activity).lastRequestedPermission
        assertEquals(media.toList(), request.requestedPermissions.toList())
        // Delivers a denial for every permission straight to the activity, as the system would.
        caller.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(media.size) { PackageManager.PERMISSION_DENIED })
        caller.awaitToast(caller.vm.t("mediaError"))
        assertEquals(CallUi.None, caller.vm.callUi)
    }

    /**
     * A single user in a new room: the call finds no peer and ends with a peerUnavailable toast.
     */
    @Test fun aCallWithNobodyInTheRoomEndsWithPeerUnavailable() {
        grantMedia()
        val user = AppUser(rule)
        user.createRoom()
        user.call()
        user.awaitToast(user.vm.t("peerUnavailable"))
        await("call ended") { user.vm.callUi == CallUi.None }
    }
}
