/*
 * Wraps a Socket.IO signaling connection and an HTTP fetch of TURN credentials behind one base
 * URL. Construction builds the socket and binds server events to nullable callback fields. Callers
 * then call connect and create, join or rejoin a room, relaying peer signals through sendSignal
 * and onSignal. Each room call reports the server's acknowledgement as an ok flag plus an optional
 * error message.
 */
package com.example.superchat.p2p

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Talks to a Socket.IO signaling server.
 * Events: create-room / join-room / rejoin-room, signal (both directions), peer-joined / peer-left.
 */
class SignalingClient(url: String) {
    /** Signaling base URL, also used to fetch TURN credentials over HTTP. */
    private val signalingUrl: String = url.trimEnd('/')

    private val socket: Socket = run {
        val u = URI(signalingUrl)
        val opts = IO.Options().apply {
            path = u.path + "/socket.io/"
            transports = arrayOf("websocket", "polling")
            reconnection = true
        }
        IO.socket(
            u.scheme + "://" + u.host + (if (u.port > 0) ":${u.port}" else ""),
            opts
        )
    }

    /** Receives the `data` object of an incoming signal. */
    var onSignal: ((JSONObject) -> Unit)? = null
    var onPeerJoined: (() -> Unit)? = null
    var onPeerLeft: (() -> Unit)? = null
    var onConnected: (() -> Unit)? = null
    var onConnectError: ((Exception?) -> Unit)? = null

    init {
        // The callback fields are read each time an event fires, so they may be assigned after
        // construction.
        socket.on(Socket.EVENT_CONNECT) { onConnected?.invoke() }
        // A first argument that is not an Exception is passed on as null.
        socket.on(Socket.EVENT_CONNECT_ERROR) { args -> onConnectError?.invoke(args.firstOrNull() as? Exception) }
        socket.on("peer-joined") { onPeerJoined?.invoke() }
        socket.on("peer-left") { onPeerLeft?.invoke() }
        socket.on("signal") { args ->
            val payload = args.firstOrNull() as? JSONObject
            // A signal whose payload has no JSONObject "data" field is dropped without notice.
            payload?.optJSONObject("data")?.let { onSignal?.invoke(it) }
        }
    }

    /**
     * Calling this again while connected does nothing.
     */
    fun connect() { if (!socket.connected()) socket.connect() }

    fun createRoom(roomId: String, ack: (ok: Boolean, error: String?) -> Unit) {
        socket.emit("create-room", roomId, Ack { args ->
            val obj = args.firstOrNull() as? JSONObject
            // A reply that is not a JSONObject, or lacks "ok", gives false. Because optString
            // returns "" for a missing key, an absent or empty error becomes null.
            ack(obj?.optBoolean("ok") ?: false, obj?.optString("error").takeUnless { it.isNullOrEmpty() })
        })
    }

    fun joinRoom(roomId: String, ack: (ok: Boolean, error: String?) -> Unit) {
        socket.emit("join-room", roomId, Ack { args ->
            val obj = args.firstOrNull() as? JSONObject
            ack(obj?.optBoolean("ok") ?: false, obj?.optString("error").takeUnless { it.isNullOrEmpty() })
        })
    }

    fun rejoinRoom(roomId: String, ack: (ok: Boolean, error: String?) -> Unit) {
        socket.emit("rejoin-room", roomId, Ack { args ->
            val obj = args.firstOrNull() as? JSONObject
            ack(obj?.optBoolean("ok") ?: false, obj?.optString("error").takeUnless { it.isNullOrEmpty() })
        })
    }

    fun sendSignal(roomId: String, data: JSONObject, ack: ((ok: Boolean, error: String?) -> Unit)? = null) {
        if (ack == null) {
            socket.emit("signal", roomId, data)
        } else {
            socket.emit("signal", roomId, data, Ack { args ->
                val obj = args.firstOrNull() as? JSONObject
                // Unlike the room calls, a reply that is not a JSONObject counts as success here.
                // An object without "ok" still gives false, because optBoolean defaults to false.
                ack(obj?.optBoolean("ok") ?: true, obj?.optString("error").takeUnless { it.isNullOrEmpty() })
            })
        }
    }

    /**
     * Fetch TURN credentials from the signaling server (GET {signaling}/turn-credentials
     * → { urls:[...], username, credential }). Returns [] on any failure or when urls,
     * username or credential are missing.
     */
    suspend fun fetchTurnCredentials(): List<PeerServer> = withContext(Dispatchers.IO) {
        try {
            val conn = (URL("$signalingUrl/turn-credentials").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 5000
                readTimeout = 5000
                // Asks caches not to store the response.
                setRequestProperty("Cache-Control", "no-store")
            }
            // A 4xx or 5xx status makes inputStream throw, which the catch below turns into an
            // empty list.
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val obj = JSONObject(body)
            val urlsArr = obj.optJSONArray("urls")
            val username = obj.optString("username")
            val credential = obj.optString("credential")
            // Missing string keys come back from optString as "", so the blank checks also cover
            // absent fields.
            if (urlsArr == null || urlsArr.length() == 0 || username.isBlank() || credential.isBlank()) {
                emptyList()
            } else {
                (0 until urlsArr.length()).map { i ->
                    PeerServer(urls = urlsArr.getString(i), username = username, credential = credential)
                }
            }
        } catch (e: Throwable) {
            // This catches Throwable, so malformed JSON, timeouts and URL errors all end here.
            emptyList()
        }
    }

    fun disconnect() {
        // Removing every listener also drops the handlers bound in init, so a later connect would
        // deliver no events to the callbacks.
        socket.off()
        socket.disconnect()
    }
}
