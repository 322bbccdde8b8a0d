/*
 * Holds the app's Compose-observable state and routes user actions and peer events between the UI
 * and the P2P layer. Room, chat, file and call actions first go through ensureP2P, which lazily
 * builds one WebRTCManager and one SignalingClient and wires them to each other: outgoing signals
 * leave the manager through sendSignalVia, and incoming ones are handed back to it. Events from
 * both come back as callbacks that are posted to the main looper before they touch feed,
 * transfers, connected or callUi. Starting or accepting a call follows a fixed order: the consent
 * dialog, then a mediaRequest to the Activity, then onMediaPermissionResult, with
 * pendingMediaAction carrying the chosen action between the steps. leaveRoom tears both objects
 * down and resets the state, so the next room action builds them again.
 */
package com.example.superchat

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.superchat.i18n.AppStrings
import com.example.superchat.model.CallUi
import com.example.superchat.model.FeedItem
import com.example.superchat.model.MediaAction
import com.example.superchat.model.Screen
import com.example.superchat.model.TransferDirection
import com.example.superchat.model.TransferItem
import com.example.superchat.model.TransferStatus
import com.example.superchat.p2p.FileTransferManager
import com.example.superchat.p2p.SignalingClient
import com.example.superchat.p2p.WebRTCManager
import com.example.superchat.util.Utils
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Estado e orquestração da app: gestão de sala, chat, transferência de
 * ficheiros e chamada de vídeo.
 */
class SuperChatViewModel(app: Application) : AndroidViewModel(app),
    WebRTCManager.Listener, FileTransferManager.Listener {

    companion object {
        /** URL do servidor de sinalização. */
        const val DEFAULT_SIGNALING_URL = "https://signal.example/signal"
    }

    // ---------------------------------------------------------------- Estado UI
    var lang by mutableStateOf("pt-PT")
        private set
    var screen by mutableStateOf(Screen.HOME)
        private set
    var roomId by mutableStateOf<String?>(null)
        private set
    var connected by mutableStateOf(false)
        private set
    /**
     * feed and transfers are snapshot state lists, so the UI sees adds and indexed replacements;
     * the progress and status callbacks therefore replace items with copies instead of changing
     * them in place.
     */
    val feed = mutableStateListOf<FeedItem>()
    val transfers = mutableStateListOf<TransferItem>()
    var callUi by mutableStateOf<CallUi>(CallUi.None)
        private set
    var consentVisible by mutableStateOf(false)
        private set
    var privacyVisible by mutableStateOf(false)
        private set

    /** Toasts a mostrar na Activity. */
    val toast = MutableSharedFlow<String>()

    /** Pedidos de permissão de média dirigidos à Activity. */
    val mediaRequest = MutableSharedFlow<MediaAction>()

    // ------------------------------------------------------------------ Infra
    private val prefs = app.getSharedPreferences("superchat", Context.MODE_PRIVATE)
    /**
     * Every listener and signaling callback that changes UI state posts through this handler, so
     * Compose state is written on the main thread whichever thread the callback runs on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var signaling: SignalingClient? = null
    private var webrtc: WebRTCManager? = null

    /**
     * Consent is held only in memory for this instance; it is not written to prefs, so a new
     * ViewModel asks again.
     */
    private var mediaConsent = false
    /**
     * Set while waiting for consent or for the permission result, and cleared by onConsentDeclined
     * or onMediaPermissionResult.
     */
    private var pendingMediaAction: MediaAction? = null
    /**
     * True only after local media was started for a call; endCallInternal and leaveRoom clear it,
     * and it blocks a second call and incoming offers during a call.
     */
    private var inCall = false

    init {
        // Falls back to pt-PT when no usable language is stored.
        lang = prefs.getString("sc-lang", "pt-PT") ?: "pt-PT"
    }

    /**
     * Null before the first room action and after leaveRoom.
     */
    internal val webrtcManager: WebRTCManager? get() = webrtc

    /**
     * Texts already added to feed keep the language they were built in; only later lookups follow
     * a toggle.
     */
    fun t(key: String): String = AppStrings.get(lang, key)

    // ---------------------------------------------------------------- Idioma
    fun toggleLang() {
        // Only two values alternate: any value other than pt-PT switches to pt-PT, and pt-PT
        // switches to en-EU.
        lang = if (lang == "pt-PT") "en-EU" else "pt-PT"
        prefs.edit().putString("sc-lang", lang).apply()
    }

    // --------------------------------------------------------------- P2P setup
    private fun ensureP2P(url: String) {
        // Once built, the manager and the client stay until leaveRoom nulls them, so url only
        // matters on the first call after start or after leaving.
        if (webrtc != null) return
        val w = WebRTCManager(getApplication()).apply {
            listener = this@SuperChatViewModel
            fileTransfer.listener = this@SuperChatViewModel
        }
        webrtc = w
        val client = SignalingClient(url).apply {
            onConnected = {
                mainHandler.post {
                    // roomId is set only after a room was created or joined, so a connect with no
                    // room does nothing here, and a later connect rejoins the stored room.
                    roomId?.let { rid ->
                        addSystem(t("reconnecting"))
                        rejoinRoom(rid) { ok, _ ->
                            mainHandler.post {
                                if (!ok) {
                                    // falha ao reentrar na sala: termina a chamada e avisa
                                    if (inCall) endCallInternal()
                                    emitToast(t("peerUnavailable"))
                                }
                            }
                        }
                    }
                }
            }
            onConnectError = { emitToast(t("signalingError")) }
            onPeerJoined = {
                mainHandler.post {
                    addSystem(t("peerJoined"))
                    // o criador envia "ready" ao par após uma breve pausa
                    if (w.isCreator) {
                        // viewModelScope cancels this delay and the send if the ViewModel is
                        // cleared first.
                        viewModelScope.launch {
                            delay(300)
                            w.signalSender?.invoke(JSONObject().put("type", "ready"))
                        }
                    }
                }
            }
            onPeerLeft = {
                mainHandler.post {
                    addSystem(t("peerLeft"))
                    // Resetting connected makes a call started later show calling until ICE
                    // reports success again.
                    connected = false
                    if (inCall) endCallInternal()
                }
            }
            onSignal = { signal -> w.receiveSignal(signal) }
        }
        // The sender captures this client directly instead of reading the signaling field, so it
        // works before the field is assigned below.
        w.signalSender = { data -> sendSignalVia(client, data) }
        signaling = client
        // connect does not wait for the TURN fetch; the two run independently.
        viewModelScope.launch {
            val turn = client.fetchTurnCredentials()
            w.setTurnServers(turn)
        }
        client.connect()
    }

    private fun ensureP2POrNull(): WebRTCManager? {
        if (webrtc == null) ensureP2P(prefs.getString("sc-signaling-url", DEFAULT_SIGNALING_URL) ?: DEFAULT_SIGNALING_URL)
        return webrtc
    }

    // --------------------------------------------------------------- Sala
    fun createRoom() {
        val w = ensureP2POrNull() ?: return
        // Role, roomId and screen change only after the server accepts the id; any refusal shows
        // roomFull, whatever the error.
        val newId = Utils.makeId()
        signaling?.createRoom(newId) { ok, _ ->
            mainHandler.post {
                if (!ok) {
                    emitToast(t("roomFull")); return@post
                }
                w.setIsCreator(true)
                roomId = newId
                screen = Screen.CHAT
                w.initP2P()
                Utils.copyToClipboard(getApplication(), newId)
                val msg = t("roomCreated").replace("{code}", newId)
                addSystem(msg)
                emitToast(msg)
            }
        }
    }

    fun joinRoom(code: String) {
        // normaliza: lower-case + espaços → "-"
        val newId = code.trim().lowercase().replace(Regex("\\s+"), "-")
        // Example: "  Blue  Fox " becomes "blue-fox"; input made only of whitespace becomes empty
        // and no request is sent.
        if (newId.isEmpty()) return
        val w = ensureP2POrNull() ?: return
        signaling?.joinRoom(newId) { ok, error ->
            mainHandler.post {
                if (!ok) {
                    // Only the error "full" maps to roomFull; any other error, or none, shows
                    // roomNotFound.
                    emitToast(t(if (error == "full") "roomFull" else "roomNotFound")); return@post
                }
                w.setIsCreator(false)
                roomId = newId
                screen = Screen.CHAT
                w.initP2P()
                addSystem("Sala $newId")
            }
        }
    }

    fun leaveRoom() {
        // Both references are dropped after dispose and disconnect, so the next room action goes
        // through ensureP2P and builds new ones; mediaConsent and lang are kept.
        webrtc?.dispose()
        signaling?.disconnect()
        webrtc = null; signaling = null
        feed.clear(); transfers.clear()
        roomId = null; connected = false; inCall = false; callUi = CallUi.None
        screen = Screen.HOME
    }

    /** The screen is finished for good: the room is left, as with leaveRoom(). */
    override fun onCleared() = leaveRoom()

    fun copyCode() {
        roomId?.let {
            Utils.copyToClipboard(getApplication(), it)
            emitToast(t("copied"))
        }
    }

    // --------------------------------------------------------------- Chat
    fun sendMessage(text: String) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        val w = webrtc ?: return
        // The bubble is added only after sendChat reports success, so a failed send leaves nothing
        // in the feed.
        if (!w.sendChat(trimmed)) { emitToast(t("notConnected")); return }
        feed.add(FeedItem.Message(Utils.makeId(12), trimmed, isOut = true))
    }

    // -------------------------------------------------------------- Ficheiros
    fun sendFiles(uris: List<Uri>) {
        val w = webrtc ?: return
        if (!w.isFileChannelOpen()) { emitToast(t("notConnected")); return }
        // Files are sent one after another, and the first failure ends the loop, so the files
        // after it in the list are not sent.
        viewModelScope.launch {
            for (uri in uris) {
                val ok = w.fileTransfer.send(uri)
                if (!ok) { emitToast(t("notConnected")); return@launch }
            }
        }
    }

    // --------------------------------------------------------------- Chamada
    fun requestCall() {
        if (inCall) return
        // Without consent, the action is stored and the dialog is shown; onConsentAccepted resumes
        // from there.
        if (!mediaConsent) {
            pendingMediaAction = MediaAction.START_CALL
            consentVisible = true
            // aguarda consentimento → onConsentAccepted() retoma daqui
            return
        }
        requestMedia(MediaAction.START_CALL)
    }

    fun acceptIncomingCall() {
        if (inCall) return
        if (!mediaConsent) {
            pendingMediaAction = MediaAction.ACCEPT_CALL
            consentVisible = true
            return
        }
        requestMedia(MediaAction.ACCEPT_CALL)
    }

    fun onConsentAccepted() {
        mediaConsent = true
        consentVisible = false
        val pending = pendingMediaAction
        // If consent came with no action waiting, it is only recorded for the next call.
        if (pending != null) {
            pendingMediaAction = null
            requestMedia(pending)
        }
    }

    fun onConsentDeclined() {
        consentVisible = false
        pendingMediaAction = null
    }

    private fun requestMedia(action: MediaAction) {
        // The action is stored again so that onMediaPermissionResult knows which step to finish
        // when the Activity replies.
        pendingMediaAction = action
        viewModelScope.launch { mediaRequest.emit(action) }
    }

    /** Chamado pela Activity com o resultado do pedido de CAMERA/RECORD_AUDIO. */
    fun onMediaPermissionResult(granted: Boolean) {
        // A result that arrives with no pending action is ignored.
        val action = pendingMediaAction ?: return
        pendingMediaAction = null
        if (!granted) { emitToast(t("mediaError")); return }
        when (action) {
            MediaAction.START_CALL -> startCallMedia()
            MediaAction.ACCEPT_CALL -> acceptCallMedia()
        }
    }

    private fun startCallMedia() {
        val w = webrtc ?: return
        inCall = true
        w.startLocalMedia()
        // Shows connected if ICE already succeeded, else calling; onIceConnected later turns
        // calling into connected.
        callUi = CallUi.Active(if (connected) "connected" else "calling")
    }

    private fun acceptCallMedia() {
        val w = webrtc ?: return
        inCall = true
        w.startLocalMedia()
        callUi = CallUi.Active("connected")
    }

    fun declineIncomingCall() {
        // inCall is left alone because an incoming call that is declined was never started.
        sendSignal(JSONObject().put("type", "call-decline"))
        callUi = CallUi.None
    }

    fun hangup() {
        // Outside a call this only clears the call UI, for example an Incoming prompt, and sends
        // nothing to the peer.
        if (!inCall) { callUi = CallUi.None; return }
        endCallInternal()
    }

    private fun endCallInternal() {
        webrtc?.endCall()
        inCall = false
        callUi = CallUi.None
    }

    fun toggleMic() {
        val w = webrtc ?: return
        // The manager returns the new state, which is copied into callUi only while a call screen
        // is active.
        val on = w.toggleMic()
        (callUi as? CallUi.Active)?.let { callUi = it.copy(micOn = on) }
    }

    fun toggleCam() {
        val w = webrtc ?: return
        val on = w.toggleCam()
        (callUi as? CallUi.Active)?.let { callUi = it.copy(camOn = on) }
    }

    fun switchCamera() {
        webrtc?.switchCamera()
    }

    // --------------------------------------------------------------- Sinalização
    private fun sendSignal(data: JSONObject) = sendSignalVia(signaling, data)

    private fun sendSignalVia(client: SignalingClient?, data: JSONObject) {
        // With no room set, the signal is dropped; only a "no-target" failure is acted on, and
        // other errors are ignored.
        val rid = roomId ?: return
        client?.sendSignal(rid, data) { ok, error ->
            if (!ok && error == "no-target") {
                mainHandler.post { handlePeerUnreachable() }
            }
        }
    }

    private fun handlePeerUnreachable() {
        // Ends the call if one is running, then tells the user that the peer cannot be reached.
        if (inCall) endCallInternal()
        emitToast(t("peerUnavailable"))
    }

    // --------------------------------------------------------------- Privacidade
    fun showPrivacy() { privacyVisible = true }
    fun hidePrivacy() { privacyVisible = false }

    // =============================================================== Listeners
    override fun onChatMessage(text: String) {
        mainHandler.post {
            feed.add(FeedItem.Message(Utils.makeId(12), text, isOut = false))
        }
    }

    override fun onSystem(text: String) {
        mainHandler.post { addSystem(text) }
    }

    override fun onIncomingCallOffer() {
        mainHandler.post {
            // An offer that arrives during a call is ignored, so the active call screen is not
            // replaced.
            if (inCall) return@post
            callUi = CallUi.Incoming
        }
    }

    override fun onCallDeclined() {
        mainHandler.post {
            val ui = callUi as? CallUi.Active
            // Only a call still in the calling state ends on a decline; once it shows connected, a
            // late decline is ignored.
            if (inCall && ui?.statusKey == "calling") {
                endCallInternal()
                emitToast(t("callDeclined"))
            }
        }
    }

    override fun onIceConnected() {
        mainHandler.post {
            // connected is set back to false when the peer leaves and in leaveRoom(); onIceFailed()
            // shows a toast and leaves it as is.
            connected = true
            (callUi as? CallUi.Active)?.let { callUi = it.copy(statusKey = "connected") }
        }
    }

    override fun onIceFailed() {
        mainHandler.post { emitToast(t("notConnected")) }
    }

    /**
     * Chat readiness changes nothing here; sendMessage instead checks what sendChat returns.
     */
    override fun onChatReady(ready: Boolean) {}

    override fun onIncomingFileMeta(meta: JSONObject) {
        mainHandler.post {
            // Missing keys give an empty id or name and a size of 0 rather than an exception.
            val id = meta.optString("id"); val name = meta.optString("name")
            val size = meta.optLong("size")
            // The same id goes into the transfer and the feed card, which lets onStatus find and
            // update both.
            transfers.add(TransferItem(id, name, size, TransferDirection.RECEIVE))
            feed.add(FeedItem.FileCard(id, name, size, isOut = false))
        }
    }

    override fun onOutgoingFileMeta(meta: JSONObject) {
        mainHandler.post {
            val id = meta.optString("id"); val name = meta.optString("name")
            val size = meta.optLong("size")
            // Same pairing as for incoming files, marked as a send and as outgoing.
            transfers.add(TransferItem(id, name, size, TransferDirection.SEND))
            feed.add(FeedItem.FileCard(id, name, size, isOut = true))
        }
    }

    override fun onProgress(id: String, received: Long, total: Long) {
        mainHandler.post {
            val idx = transfers.indexOfFirst { it.id == id }
            // Unknown ids are ignored; received replaces the stored value instead of adding to it,
            // so each call must pass the running total.
            if (idx >= 0) transfers[idx] = transfers[idx].copy(received = received)
        }
    }

    override fun onStatus(id: String, status: TransferStatus) {
        mainHandler.post {
            val idx = transfers.indexOfFirst { it.id == id }
            // A status update for an id that has no transfer still updates a matching file card,
            // and the reverse also holds.
            if (idx >= 0) transfers[idx] = transfers[idx].copy(status = status)
            // espelha o estado no cartão de ficheiro no feed
            val fidx = feed.indexOfFirst { it is FeedItem.FileCard && it.transferId == id }
            if (fidx >= 0) {
                val card = feed[fidx] as FeedItem.FileCard
                feed[fidx] = card.copy(status = status)
            }
        }
    }

    override fun onToast(text: String) {
        mainHandler.post { emitToast(text) }
    }

    override fun onFileSaved(path: String) {
        mainHandler.post {
            // The saved path is shown after the translated prefix, separated by a colon.
            emitToast("${t("savedToDownloads")}: $path")
        }
    }

    // ----------------------------------------------------------------- Helpers
    private fun addSystem(text: String) {
        feed.add(FeedItem.SystemNote(text))
    }

    internal fun emitToast(text: String) {
        // Emitting inside a coroutine lets callers on any thread fire a toast without suspending;
        // with no collector active, the text is dropped because the flow has no replay.
        viewModelScope.launch { toast.emit(text) }
    }
}
