/*
 * Wraps one WebRTC peer connection for a chat app. It lazily builds a factory and an EGL context,
 * creates a connection that uses STUN plus any added TURN servers, and opens two ordered data
 * channels: "chat" carries JSON text messages and "file" is handed to FileTransferManager.
 * Outgoing signaling leaves through signalSender as JSON of type offer, answer or candidate, and
 * incoming signaling enters through receiveSignal, which dispatches on that type field. Offers
 * follow perfect negotiation keyed on the polite flag, and remote candidates are queued until a
 * remote description exists. initP2P must run before channels, media or incoming signals can take
 * effect; startLocalMedia adds camera and microphone tracks, endCall releases them, and dispose
 * also closes the channels and the connection.
 */
package com.example.superchat.p2p

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.example.superchat.util.Utils
import java.nio.ByteBuffer
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * appContext is used for factory initialization, the audio manager, camera enumeration and
 * FileTransferManager.
 */
class WebRTCManager(private val appContext: Context) {

    /**
     * Callbacks are invoked directly from WebRTC observer and data-channel callbacks, so they may
     * arrive off the main thread; only onIncomingCallOffer and onCallDeclined have empty defaults.
     */
    interface Listener {
        fun onIceConnected()
        fun onIceFailed()
        fun onChatReady(ready: Boolean)
        fun onChatMessage(text: String)
        fun onSystem(text: String)
        fun onIncomingCallOffer() {}

        fun onCallDeclined() {}
    }

    companion object {
        private const val STUN_URL = "stun:stun.l.google.com:19302"
    }

    var listener: Listener? = null

    /**
     * Receives every outgoing offer, answer and candidate; while it is null those messages are
     * simply not sent.
     */
    var signalSender: ((JSONObject) -> Unit)? = null

    /** true = pembuat panggilan (creator); nilai yang sama dipakai sebagai peran polite. */
    var isCreator = false
        private set

    /**
     * Also sets polite, which handleOffer reads, so call this before offers start crossing.
     */
    fun setIsCreator(creator: Boolean) {
        isCreator = creator
        polite = creator
    }

    // WebRTC core
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var rootEglBase: EglBase? = null
    /**
     * Seeded with STUN in init and read by initP2P when it builds the configuration; each
     * setTurnServers call appends, so calling it twice with the same list adds duplicate entries.
     */
    private val iceServers = mutableListOf<PeerConnection.IceServer>()
    /**
     * Used only to move renegotiation offers onto the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keeps PeerConnectionFactory.initialize to at most one call for this instance, separately
     * from creating the factory.
     */
    private var factoryInitialized = false

    // Server TURN hanya diberi username/password bila username tidak kosong
    fun setTurnServers(servers: List<PeerServer>) {
        for (server in servers) {
            iceServers.add(
                if (server.username.isNotBlank())
                    PeerConnection.IceServer.builder(server.urls)
                        .setUsername(server.username)
                        .setPassword(server.credential)
                        .createIceServer()
                else
                    PeerConnection.IceServer.builder(server.urls).createIceServer()
            )
        }
    }

    /**
     * Builds the factory if needed, so renderers can be initialized with the same EGL context that
     * the video codecs use.
     */
    fun eglContext(): EglBase.Context? { ensureFactory(); return rootEglBase?.eglBaseContext }

    /**
     * Double-checked creation: a quick unlocked test, then a re-test under the lock, so two
     * threads can't both build a factory.
     */
    private fun ensureFactory() {
        if (peerConnectionFactory != null) return
        synchronized(this) {
            if (peerConnectionFactory == null) {
                if (!factoryInitialized) {
                    val opts = PeerConnectionFactory.InitializationOptions
                        .builder(appContext)
                        .setEnableInternalTracer(false)
                        .createInitializationOptions()
                    PeerConnectionFactory.initialize(opts)
                    factoryInitialized = true
                }

                rootEglBase = EglBase.create()
                // The two flags enable the Intel VP8 encoder and H.264 High Profile.
                val encFactory = DefaultVideoEncoderFactory(rootEglBase!!.eglBaseContext, true, true)
                val decFactory = DefaultVideoDecoderFactory(rootEglBase!!.eglBaseContext)

                peerConnectionFactory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(encFactory)
                    .setVideoDecoderFactory(decFactory)
                    .createPeerConnectionFactory()
            }
        }
    }


    // Data channel
    private var dcChat: DataChannel? = null
    private var dcFile: DataChannel? = null
    /**
     * Mirrors the last reported open state of the chat channel, so the listener hears only about
     * changes.
     */
    internal var chatReady = false

    /**
     * The lambda reads dcFile on each call, so the transfer manager sees a channel replaced by
     * setupFileChannel or cleared by dispose.
     */
    val fileTransfer = FileTransferManager(appContext) { dcFile }

    // Perfect-negotiation state
    internal var makingOffer = false
    private var ignoreOffer = false
    /**
     * Set only through setIsCreator.
     */
    private var polite = false
    /** Remote candidates that came before the remote description was set. */
    private val pendingCandidates = mutableListOf<IceCandidate>()

    // Media
    private var localVideoTrack: VideoTrack? = null
    private var localAudioTrack: AudioTrack? = null
    private var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null

    // ===========================
    // Init
    // ===========================
    init {
        // STUN is always the first ICE server; TURN entries follow.
        iceServers.add(PeerConnection.IceServer.builder(STUN_URL).createIceServer())
    }

    // ===========================
    // PC Observer
    // ===========================
    private val pcObserver = object : PeerConnection.Observer {
        override fun onSignalingChange(signalingState: PeerConnection.SignalingState?) {}

        // Both DISCONNECTED and FAILED are reported as failure; COMPLETED and every other state
        // produce no callback.
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
            when (newState) {
                PeerConnection.IceConnectionState.CONNECTED -> listener?.onIceConnected()
                PeerConnection.IceConnectionState.DISCONNECTED,
                PeerConnection.IceConnectionState.FAILED -> listener?.onIceFailed()
                else -> {}
            }
        }

        override fun onIceConnectionReceivingChange(b: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}

        // Trickle ICE: each local candidate is sent at once in the nested shape that
        // handleCandidate on the peer reads back.
        override fun onIceCandidate(candidate: IceCandidate?) {
            candidate ?: return
            signalSender?.invoke(JSONObject().apply {
                put("type", "candidate")
                put("candidate", JSONObject().apply {
                    put("candidate", candidate.sdp)
                    put("sdpMid", candidate.sdpMid)
                    put("sdpMLineIndex", candidate.sdpMLineIndex)
                })
            })
        }

        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>?) {}
        override fun onAddStream(mediaStream: MediaStream?) {}
        override fun onRemoveStream(mediaStream: MediaStream?) {}

        // Receives channels opened by the peer; they are routed by label, and any other label is
        // ignored.
        override fun onDataChannel(dc: DataChannel?) {
            dc ?: return
            when (dc.label()) {
                "chat" -> setupChatChannel(dc)
                "file" -> setupFileChannel(dc)
            }
        }

        // Posted to the main thread so offer creation runs there; createOfferIfNeeded also reads
        // and sets makingOffer.
        override fun onRenegotiationNeeded() {
            mainHandler.post { createOfferIfNeeded() }
        }

        override fun onAddTrack(
            receiver: RtpReceiver?,
            streams: Array<out MediaStream>?
        ) {
            // Only video tracks are kept; any other track casts to null, which attachRemoteVideo
            // ignores.
            attachRemoteVideo(receiver?.track() as? VideoTrack)
        }
    }

    // ===========================
    // P2P setup
    // ===========================
    fun initP2P() {
        // Unified Plan matches the per-track addTrack and onAddTrack API this class uses;
        // continual gathering keeps producing candidates after the first pass, and onIceCandidate
        // forwards each one.
        ensureFactory()

        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            // A remote offer that crosses our own rolls ours back, so the polite side can take it.
            enableImplicitRollback = true
        }
        peerConnection = peerConnectionFactory?.createPeerConnection(rtcConfig, pcObserver)
    }

    /**
     * Runs when a "ready" signal arrives; the early returns keep a repeated "ready" from creating
     * duplicate channels. Creating the first data channel triggers onRenegotiationNeeded, which is
     * how this side sends the first offer.
     */
    fun createChannels() {
        val pc = peerConnection ?: return
        if (dcChat != null) return // sudah dibuat

        // Chat channel
        dcChat = pc.createDataChannel("chat", DataChannel.Init().apply { ordered = true })
        setupChatChannel(dcChat!!)

        // File channel
        dcFile = pc.createDataChannel("file", DataChannel.Init().apply { ordered = true })
        setupFileChannel(dcFile!!)
    }

    // ===========================
    // Data Channels
    // ===========================
    private fun setupChatChannel(ch: DataChannel) {
        // Stored here as well so a channel that arrives through onDataChannel becomes the one
        // sendChat uses.
        dcChat = ch
        ch.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {}
            // Opening reports true; CLOSING and CLOSED both report false, but only the first of
            // them notifies.
            override fun onStateChange() {
                val open = ch.state() == DataChannel.State.OPEN
                if (open != chatReady) {
                    chatReady = open
                    listener?.onChatReady(open)
                }
            }
            override fun onMessage(buffer: DataChannel.Buffer) {
                // Binary frames are skipped and text is parsed as UTF-8 JSON; malformed JSON is
                // dropped, only type "chat" is forwarded, a missing text becomes an empty string
                // and the ts field is not read.
                if (buffer.binary) return
                val json = runCatching { JSONObject(Utils.decodeUtf8(buffer.data)) }.getOrNull() ?: return
                if (json.optString("type") == "chat") {
                    val text = json.optString("text")
                    listener?.onChatMessage(text)
                }
            }
        })
    }

    private fun setupFileChannel(ch: DataChannel) {
        dcFile = ch
        ch.registerObserver(fileTransfer.observer())
    }

    // ===========================
    // Signaling
    // ===========================
    fun receiveSignal(signal: JSONObject) {
        // A missing or unknown type reads as an unmatched string and is ignored.
        when (signal.optString("type")) {
            "ready" -> createChannels()
            "offer" -> handleOffer(signal)
            "answer" -> handleAnswer(signal)
            "candidate" -> handleCandidate(signal)
            "call-decline" -> listener?.onCallDeclined()
        }
    }

    // ============ OFFER / ANSWER ============

    private fun handleOffer(signal: JSONObject) {
        // Without an sdp object the whole offer is ignored, including the incoming-call notice.
        val sdpJson = signal.optJSONObject("sdp") ?: return
        val type = sdpJson.optString("type")
        val sdpStr = sdpJson.optString("sdp")

        // anggap ini incoming call kalau SDP mengandung audio/video
        val hasMedia = sdpStr.contains("m=audio") || sdpStr.contains("m=video")
        // The substring test runs before both the connection check and the collision check, so the
        // notice fires for any offer with an audio or video line, including a renegotiation offer
        // or one that is then ignored.
        if (hasMedia) listener?.onIncomingCallOffer()

        val pc = peerConnection ?: return
        // Perfect-negotiation collision rule. An offer collides if we are making our own offer or
        // are not STABLE. The impolite side drops the incoming offer and keeps its own; the polite
        // side applies it, which rolls its own offer back.
        val offerCollision = makingOffer || pc.signalingState() != PeerConnection.SignalingState.STABLE
        // Example: both sides are making offers, so makingOffer is true on each. The impolite side
        // gets ignoreOffer = true and returns; the polite side gets false and applies the offer.
        ignoreOffer = !polite && offerCollision
        if (ignoreOffer) return

        // typeFrom maps "answer" to ANSWER and every other string, including an empty one, to
        // OFFER.
        val desc = SessionDescription(typeFrom(type), sdpStr)
        // Each step starts only in the previous step's success callback: set the remote
        // description, flush queued candidates, create the answer, set it locally, then send it. A
        // failure at any step is dropped and the exchange stops there.
        pc.setRemoteDescription(object : SdpObserver {
            override fun onSetSuccess() {
                addPendingCandidates(pc)
                pc.createAnswer(object : SdpObserver {
                    override fun onCreateSuccess(answer: SessionDescription) {
                        pc.setLocalDescription(object : SdpObserver {
                            override fun onSetSuccess() {
                                signalSender?.invoke(JSONObject().apply {
                                    put("type", "answer")
                                    put("sdp", JSONObject().apply {
                                        // canonicalForm yields "answer", which typeFrom on the
                                        // peer maps back to ANSWER.
                                        put("type", answer.type.canonicalForm())
                                        put("sdp", answer.description)
                                    })
                                })
                            }
                            override fun onSetFailure(p: String?) {}
                            override fun onCreateSuccess(a: SessionDescription?) {}
                            override fun onCreateFailure(p: String?) {}
                        }, answer)
                    }

                    override fun onSetFailure(p: String?) {}

                    override fun onCreateFailure(p: String?) {}
                    override fun onSetSuccess() {}
                }, MediaConstraints())
            }

            override fun onSetFailure(p: String?) {}

            override fun onCreateSuccess(p0: SessionDescription?) {}

            override fun onCreateFailure(p0: String?) {}
        }, desc)
    }

    /**
     * The answer is applied without a signaling-state check; on success, candidates queued before
     * it are flushed.
     */
    private fun handleAnswer(signal: JSONObject) {
        val sdpJson = signal.optJSONObject("sdp") ?: return
        val desc = SessionDescription(typeFrom(sdpJson.optString("type")), sdpJson.optString("sdp"))
        val pc = peerConnection ?: return
        pc.setRemoteDescription(object : SdpObserver {
            override fun onSetSuccess() { addPendingCandidates(pc) }

            override fun onSetFailure(p: String?) {}

            override fun onCreateSuccess(p0: SessionDescription?) {}

            override fun onCreateFailure(p0: String?) {}
        }, desc)
    }

    /**
     * A missing sdpMLineIndex defaults to 0 and a missing sdpMid or candidate becomes an empty
     * string.
     */
    private fun handleCandidate(signal: JSONObject) {
        val c = signal.optJSONObject("candidate") ?: return
        val ice = IceCandidate(
            c.optString("sdpMid"),
            c.optInt("sdpMLineIndex", 0),
            c.optString("candidate")
        )
        val pc = peerConnection ?: return
        // Candidates that arrive before a remote description is set are queued until it is.
        // Errors from addIceCandidate are swallowed.
        synchronized(pendingCandidates) {
            // The lock makes this check-then-queue step atomic with respect to
            // addPendingCandidates, so a candidate can't be queued just after the flush and then
            // stay queued.
            if (pc.remoteDescription != null) runCatching { pc.addIceCandidate(ice) } else pendingCandidates.add(ice)
        }
    }

    /** Adds the candidates queued before the remote description was set. */
    private fun addPendingCandidates(pc: PeerConnection) = synchronized(pendingCandidates) {
        // Each add is wrapped on its own, so one rejected candidate doesn't stop the rest; the
        // queue is cleared afterwards either way.
        pendingCandidates.forEach { runCatching { pc.addIceCandidate(it) } }
        pendingCandidates.clear()
    }

    /**
     * Bikin offer ketika renegotiation diminta (misal setelah addTrack).
     */
    private fun createOfferIfNeeded() {
        val pc = peerConnection ?: return
        if (makingOffer) return
        makingOffer = true

        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) {
                pc.setLocalDescription(object : SdpObserver {
                    override fun onSetSuccess() {
                        signalSender?.invoke(JSONObject().apply {
                            put("type", "offer")
                            put("sdp", JSONObject().apply {
                                put("type", desc.type.canonicalForm())
                                put("sdp", desc.description)
                            })
                        })
                        // Cleared only after the offer is sent, so an offer that arrives during
                        // creation still counts as a collision.
                        makingOffer = false
                    }
                    override fun onSetFailure(p: String?) { makingOffer = false }
                    override fun onCreateSuccess(p: SessionDescription?) {}
                    override fun onCreateFailure(p: String?) { makingOffer = false }
                }, desc)
            }

            override fun onCreateFailure(p: String?) { makingOffer = false }
            override fun onSetSuccess() {}
            override fun onSetFailure(p: String?) {}
        }, MediaConstraints())
    }

    // ===========================
    // Chat API
    // ===========================
    fun sendChat(text: String): Boolean {
        val ch = dcChat
        // Returns false without sending when there is no channel or it isn't OPEN; the payload is
        // sent as a text frame so the peer's chat observer parses it instead of skipping it.
        return if (ch != null && ch.state() == DataChannel.State.OPEN) {
            val json = JSONObject().apply {
                put("type", "chat")
                put("text", text)
                put("ts", System.currentTimeMillis())
            }.toString()
            val buf = ByteBuffer.wrap(json.toByteArray(Charsets.UTF_8))
            ch.send(DataChannel.Buffer(buf, false))
            true
        } else false
    }

    fun isFileChannelOpen(): Boolean = dcFile?.state() == DataChannel.State.OPEN

    // ===========================
    // Media / WebRTC Video Call
    // ===========================
    fun startLocalMedia() {
        // Quietly does nothing before initP2P. Routing uses communication mode with the
        // speakerphone, and audio-manager errors are swallowed. Capture asks for 1280x720 at 30
        // fps; a failed start is swallowed, and the track is still created. Both tracks share
        // stream id "stream0", and adding them triggers renegotiation and a new offer.
        val pcFactory = peerConnectionFactory ?: return
        val pc = peerConnection ?: return

        // audio route
        val am = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        runCatching {
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.isSpeakerphoneOn = true
        }

        // camera
        videoCapturer = createCameraCapturer(true)
        surfaceTextureHelper =
            SurfaceTextureHelper.create("CaptureThread", rootEglBase?.eglBaseContext)
        videoSource = pcFactory.createVideoSource(videoCapturer?.isScreencast ?: false)
        videoCapturer?.initialize(surfaceTextureHelper, appContext, videoSource!!.capturerObserver)
        runCatching { videoCapturer?.startCapture(1280, 720, 30) }

        localVideoTrack = pcFactory.createVideoTrack("video0", videoSource)

        // audio
        audioSource = pcFactory.createAudioSource(MediaConstraints())
        localAudioTrack = pcFactory.createAudioTrack("audio0", audioSource)

        // Attaches a renderer that setLocalRenderer stored before media started.
        localRenderer?.let { localVideoTrack?.addSink(it) }

        // jalur A/V
        localVideoTrack?.let { pc.addTrack(it, listOf("stream0")) }
        localAudioTrack?.let { pc.addTrack(it, listOf("stream0")) }
    }

    private var localRenderer: SurfaceViewRenderer? = null
    private var remoteRenderer: SurfaceViewRenderer? = null

    /**
     * Works before or after startLocalMedia; the old sink is detached first so frames aren't drawn
     * to two views, and null only detaches.
     */
    fun setLocalRenderer(renderer: SurfaceViewRenderer?) {
        localRenderer?.let { localVideoTrack?.removeSink(it) }
        localRenderer = renderer
        renderer?.let { localVideoTrack?.addSink(it) }
    }

    fun setRemoteRenderer(renderer: SurfaceViewRenderer?) {
        remoteRenderer?.let { remoteVideoTrack?.removeSink(it) }
        remoteRenderer = renderer
        renderer?.let { remoteVideoTrack?.addSink(it) }
    }

    private var remoteVideoTrack: VideoTrack? = null
    /**
     * The track is remembered so a renderer given later through setRemoteRenderer is attached to
     * it.
     */
    private fun attachRemoteVideo(track: VideoTrack?) {
        val t = track ?: return
        remoteVideoTrack = t
        remoteRenderer?.let { t.addSink(it) }
    }

    /**
     * Returns the new enabled state; with no track it returns false, the same value as muted.
     */
    fun toggleMic(): Boolean {
        val t = localAudioTrack ?: return false
        t.setEnabled(!t.enabled())
        return t.enabled()
    }

    fun toggleCam(): Boolean {
        val t = localVideoTrack ?: return false
        t.setEnabled(!t.enabled())
        return t.enabled()
    }

    /**
     * True means the switch was requested: the null handler means no completion is reported.
     */
    fun switchCamera(): Boolean {
        val cap = videoCapturer
        return if (cap is CameraVideoCapturer) {
            cap.switchCamera(null); true
        } else false
    }

    /**
     * Senders come off the connection first, capture stops before the capturer, helper and sources
     * are disposed, and sinks are detached before the renderer references are cleared. The
     * connection and data channels stay up, so chat continues after the call.
     */
    fun endCall() {
        // lepas dari PC
        runCatching { peerConnection?.let { pc -> pc.senders.forEach { pc.removeTrack(it) } } }

        runCatching { videoCapturer?.stopCapture() }
        localVideoTrack?.removeSink(localRenderer)
        videoCapturer?.dispose()
        surfaceTextureHelper?.dispose()
        videoSource?.dispose()
        localVideoTrack?.dispose()
        audioSource?.dispose()
        localAudioTrack?.dispose()
        remoteVideoTrack?.removeSink(remoteRenderer)

        remoteVideoTrack = null
        localRenderer = null
        remoteRenderer = null
        videoCapturer = null
        surfaceTextureHelper = null
        videoSource = null
        localVideoTrack = null
        audioSource = null
        localAudioTrack = null

        // balikin audio mode
        val am = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        runCatching {
            am.mode = AudioManager.MODE_NORMAL
            am.isSpeakerphoneOn = false
        }
    }

    // ===========================
    // Dispose / Cleanup
    // ===========================
    fun dispose() {
        // endCall runs first so media is released before the connection is disposed; the factory
        // and EGL base are kept, so initP2P can be called again on this instance.
        endCall()

        runCatching { dcChat?.unregisterObserver() }
        runCatching { dcFile?.unregisterObserver() }
        runCatching { dcChat?.dispose() }
        runCatching { dcFile?.dispose() }
        runCatching { peerConnection?.dispose() }

        peerConnection = null
        dcChat = null
        dcFile = null
        chatReady = false

        makingOffer = false
        ignoreOffer = false
        synchronized(pendingCandidates) { pendingCandidates.clear() }
    }

    // ===========================
    // Utils
    // ===========================
    private fun typeFrom(s: String): SessionDescription.Type =
        if (s == "answer") SessionDescription.Type.ANSWER else SessionDescription.Type.OFFER

    /**
     * The last front-facing and the last back-facing names win. Example: names ["0" back, "1"
     * front] give frontIdx 1 and backIdx 0, so front = true picks "1". With no match the result is
     * null, and startLocalMedia still creates a video track that no capturer feeds.
     */
    private fun createCameraCapturer(front: Boolean): VideoCapturer? {
        val enumerator = Camera2Enumerator(appContext)
        val names = enumerator.deviceNames!!
        var frontIdx = -1
        var backIdx = -1
        names.forEachIndexed { i, n ->
            if (enumerator.isFrontFacing(n)) frontIdx = i
            else if (enumerator.isBackFacing(n)) backIdx = i
        }
        val chosen = if (front) frontIdx else backIdx
        return if (chosen >= 0) enumerator.createCapturer(names[chosen], null) else null
    }
}
