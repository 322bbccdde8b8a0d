/*
 * Sends a file over a WebRTC data channel as a JSON "file-meta" text message, then binary chunks,
 * then a "file-done" or "file-error" control message, and receives files in the same format into a
 * temp file in the cache directory. Received chunks, metas and failures are queued on one
 * single-thread executor, so the single in-progress Incoming is only read and changed there, in
 * arrival order. When the byte count reaches the announced size, the temp file's SHA-256 is
 * compared with the announced hash. A match is copied to Downloads and a mismatch is deleted, and
 * either way the listener and the peer are told.
 */
package com.example.superchat.p2p

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.example.superchat.model.TransferStatus
import com.example.superchat.util.Utils
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.Executors
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.webrtc.DataChannel

/**
 * The channel is given as a function and read again at each use, so it may be null or a different
 * channel from one call to the next.
 */
class FileTransferManager(
    private val context: Context,
    private val channel: () -> DataChannel?
) {
    /**
     * Callbacks run on the write executor's thread, on the data channel's callback thread or in
     * the coroutine calling send, so implementations cannot assume the main thread.
     */
    interface Listener {
        fun onOutgoingFileMeta(meta: JSONObject)
        fun onIncomingFileMeta(meta: JSONObject)
        fun onProgress(id: String, received: Long, total: Long)
        fun onStatus(id: String, status: TransferStatus)
        fun onToast(text: String)
        fun onFileSaved(path: String)
    }
    var listener: Listener? = null

    /**
     * received counts the bytes already written to out and is only changed on the write executor.
     */
    private data class Incoming(
        val id: String, val name: String, val size: Long, val hash: String, val mime: String,
        val tmp: File, val out: BufferedOutputStream, var received: Long = 0
    )
    /**
     * At most one file is received at a time; a file-meta that arrives while this is set is
     * ignored without a reply.
     */
    private var incoming: Incoming? = null
    private val writeExecutor = Executors.newSingleThreadExecutor()

    fun observer() = object : DataChannel.Observer {
        override fun onBufferedAmountChange(previousAmount: Long) {}
        // A channel that closes ends the file being received on it.
        override fun onStateChange() { if (channel()?.state() != DataChannel.State.OPEN) failIncoming(null) }
        override fun onMessage(buffer: DataChannel.Buffer) { handleMessage(buffer, buffer.binary) }
    }

    /**
     * Text buffers are parsed as JSON control messages and anything that fails to parse is
     * dropped; binary buffers are file chunks.
     */
    private fun handleMessage(buffer: DataChannel.Buffer, isBinary: Boolean) {
        if (!isBinary) {
            val json = runCatching { JSONObject(Utils.decodeUtf8(buffer.data)) }.getOrNull() ?: return
            when (json.optString("type")) {
                // Started on the write thread, after the chunks of the file before it.
                "file-meta" -> writeExecutor.execute { startIncoming(json) }
                "file-done" -> listener?.onStatus(json.optString("id"), TransferStatus.DONE)
                "file-error" -> {
                    // An error from the peer marks the id failed whether it was being sent or
                    // received here, but the receive slot is only cleared when its id matches.
                    listener?.onStatus(json.optString("id"), TransferStatus.ERROR)
                    failIncoming(json.optString("id"))
                }
            }
            return
        }
        // The bytes are copied out before the callback returns because they are written later on
        // another thread.
        val bytes = ByteArray(buffer.data.remaining())
        buffer.data.get(bytes)
        // Disk writes run serially off the channel's callback thread
        writeExecutor.execute {
            // Chunks that arrive with no file in progress, such as after an ignored meta or a
            // failure, are discarded.
            val inc = incoming ?: return@execute
            runCatching {
                inc.out.write(bytes)
                inc.received += bytes.size
                listener?.onProgress(inc.id, inc.received, inc.size)
                // Example: a 40000-byte file arrives as 16384, 16384 and 7232 bytes; after the
                // third chunk received is 40000 and the file is finished.
                if (inc.received >= inc.size) finishIncoming(inc)
            }
                .onFailure {
                    // A write failure deletes the partial file and frees the slot but reports no
                    // status and sends nothing to the peer.
                    listener?.onToast("Erro ao escrever ficheiro")
                    runCatching { inc.out.close() }; runCatching { inc.tmp.delete() }
                    incoming = null
                }
        }
    }

    /**
     * Missing fields fall back to defaults, so a meta without a size gets 0 and is ignored, and
     * one without a hash can only pass the check if the hash is also empty.
     */
    private fun startIncoming(meta: JSONObject) {
        val id = meta.optString("id"); val name = meta.optString("name", "ficheiro")
        val size = meta.optLong("size", 0); val hash = meta.optString("hash", "")
        val mime = meta.optString("mime", "application/octet-stream")
        if (size <= 0 || incoming != null) return
        val tmp = File.createTempFile("sc-rx-", ".part", context.cacheDir)
        incoming = Incoming(id, name, size, hash, mime, tmp, BufferedOutputStream(FileOutputStream(tmp)))
        listener?.onIncomingFileMeta(meta)
    }

    /**
     * Ends the file being received (only if its id is [id], when given) as failed, after the
     * chunks before it: the partial file is removed and the slot freed.
     */
    private fun failIncoming(id: String?) = writeExecutor.execute {
        val inc = incoming?.takeIf { id == null || it.id == id } ?: return@execute
        runCatching { inc.out.close() }; runCatching { inc.tmp.delete() }
        incoming = null
        listener?.onStatus(inc.id, TransferStatus.ERROR)
    }

    /**
     * Runs on the write executor once every byte is in. The stream is closed first so the hash
     * sees all buffered data, and the slot is freed before the check so a failure here cannot
     * block the next file.
     */
    private fun finishIncoming(inc: Incoming) {
        runCatching { inc.out.close() }
        incoming = null
        val calc = sha256File(inc.tmp)
        // Only keep the file if its SHA-256 matches the sender's announced hash
        if (calc == inc.hash) {
            // If saving fails, saved is null and the listener gets the bare name instead of a
            // path.
            val saved = saveToDownloads(inc.tmp, inc.name, inc.mime)
            runCatching { inc.tmp.delete() }
            listener?.onStatus(inc.id, TransferStatus.DONE)
            listener?.onFileSaved(saved ?: inc.name)
            // On the sending side this message becomes a DONE status for the same id.
            sendControl(JSONObject().put("type", "file-done").put("id", inc.id).put("size", inc.size))
        } else {
            runCatching { inc.tmp.delete() }
            listener?.onStatus(inc.id, TransferStatus.ERROR)
            listener?.onToast("Falha na verificação da integridade do ficheiro.")
            sendControl(JSONObject().put("type", "file-error").put("id", inc.id))
        }
    }

    /**
     * Any failure, including a missing channel, is swallowed, because the local status has already
     * been reported.
     */
    private fun sendControl(json: JSONObject) {
        runCatching {
            val dc = channel() ?: return
            val bytes = json.toString().toByteArray()
            dc.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), false))
        }
    }

    /**
     * Returns false without any status if the channel is missing or not open or the size is
     * unknown or zero. The content is read twice: once on the IO dispatcher for the hash and once
     * for the chunks.
     */
    suspend fun send(uri: Uri): Boolean {
        val dc = channel() ?: return false
        if (dc.state() != DataChannel.State.OPEN) return false
        val name = Utils.queryDisplayName(context, uri)
        val size = Utils.querySize(context, uri)
        if (size <= 0) return false
        val hash = withContext(Dispatchers.IO) { sha256Uri(uri) }
        val id = Utils.makeId(10)
        val meta = JSONObject().apply {
            put("type", "file-meta"); put("id", id); put("name", name); put("size", size)
            // Example: 40000 bytes / 16384 is about 2.44, so 3 chunks are announced.
            put("chunks", ceil(size.toDouble() / CHUNK).toLong()); put("hash", hash)
            put("mime", context.contentResolver.getType(uri) ?: "application/octet-stream")
        }
        dc.send(DataChannel.Buffer(ByteBuffer.wrap(meta.toString().toByteArray()), false))
        listener?.onOutgoingFileMeta(meta)

        // If the stream cannot be opened here, the meta has already been sent but no status or
        // error follows.
        val ins = context.contentResolver.openInputStream(uri) ?: return false
        val buf = ByteArray(CHUNK.toInt())
        var sent = 0L
        try {
            while (sent < size) {
                // Back off while the channel's send buffer is too full
                if (dc.bufferedAmount() > BUFFER_HIGH) { delay(40); continue }
                // A read may return fewer than CHUNK bytes, and each chunk is exactly what the
                // read returned.
                val read = ins.read(buf)
                if (read <= 0) break
                // A send refused by the channel ends the loop and leads to the error path below.
                if (!dc.send(DataChannel.Buffer(ByteBuffer.wrap(buf, 0, read), true))) break
                sent += read
                listener?.onProgress(id, sent, size)
            }
        } finally {
            ins.close()
        }
        // The stream ended early or the channel closed: the peer is told and the file failed.
        if (sent < size) {
            listener?.onStatus(id, TransferStatus.ERROR)
            sendControl(JSONObject().put("type", "file-error").put("id", id))
            return false
        }
        listener?.onStatus(id, TransferStatus.DONE)
        sendControl(JSONObject().put("type", "file-done").put("id", id).put("size", size))
        return true
    }

    /**
     * Both hash helpers return 64 lowercase hex characters, so the same bytes give the same string
     * on both sides. A uri that cannot be opened gives the hash of no data.
     */
    private fun sha256Uri(uri: Uri): String {
        val md = MessageDigest.getInstance("SHA-256")
        context.contentResolver.openInputStream(uri)?.use { ins ->
            val buf = ByteArray(64 * 1024)
            var read = ins.read(buf)
            while (read > 0) { md.update(buf, 0, read); read = ins.read(buf) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun sha256File(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            var read = ins.read(buf)
            while (read > 0) { md.update(buf, 0, read); read = ins.read(buf) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * On Android 10 and later, the file is inserted through MediaStore under Downloads/SuperChat
     * and a display path is returned, not a file path. Earlier versions copy the file into the
     * app's own external Downloads/SuperChat folder and return its absolute path. Null means the
     * insert or the copy failed.
     */
    private fun saveToDownloads(tmp: File, name: String, mime: String): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/SuperChat")
            }
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: return null
            runCatching {
                context.contentResolver.openOutputStream(uri)?.use { out ->
                    tmp.inputStream().use { it.copyTo(out) }
                }
                "Downloads/SuperChat/$name"
            }.getOrNull()
        } else {
            val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "SuperChat")
            if (!dir.exists()) dir.mkdirs()
            // The name comes from the peer; keep only its last path segment
            val dest = File(dir, File(name).name)
            // A file of the same name in the folder is overwritten.
            tmp.inputStream().use { input -> dest.outputStream().use { out -> input.copyTo(out) } }
            dest.absolutePath
        }
    }

    /**
     * CHUNK is the largest binary message sent. BUFFER_HIGH is the buffered byte count above which
     * send waits 40 ms before checking again.
     */
    companion object {
        const val CHUNK = 16 * 1024L
        const val BUFFER_HIGH = 512 * 1024L
        const val BUFFER_LOW = 256 * 1024L
    }
}
