package com.example.superchat.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Locale

object Utils {
    private const val ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789"
    private val random = SecureRandom()

    /** Random id of lowercase letters and digits; the default length suits a room code typed by hand. */
    fun makeId(n: Int = 6): String = (1..n).map { ID_CHARS[random.nextInt(ID_CHARS.length)] }.joinToString("")

    fun copyToClipboard(context: Context, text: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("SuperChat", text))
    }

    /** Decodes the remaining bytes without moving the buffer's position. */
    fun decodeUtf8(buffer: ByteBuffer): String = Charsets.UTF_8.decode(buffer.duplicate()).toString()

    /** The resolver's display name, else the URI's last path segment. */
    fun queryDisplayName(context: Context, uri: Uri): String =
        queryColumn(context, uri, OpenableColumns.DISPLAY_NAME) { c, i -> c.getString(i) }
            ?: uri.lastPathSegment ?: "ficheiro"

    /** The resolver's byte size, else the length of what the URI opens; -1 when neither is known. */
    fun querySize(context: Context, uri: Uri): Long =
        queryColumn(context, uri, OpenableColumns.SIZE) { c, i -> c.getLong(i) }
            ?: runCatching {
                context.contentResolver.openInputStream(uri)?.use { ins ->
                    var total = 0L
                    val buf = ByteArray(64 * 1024)
                    var read = ins.read(buf)
                    while (read > 0) { total += read; read = ins.read(buf) }
                    total
                }
            }.getOrNull() ?: -1L

    private fun <T> queryColumn(context: Context, uri: Uri, column: String, read: (Cursor, Int) -> T): T? =
        runCatching {
            context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { c ->
                val i = c.getColumnIndex(column)
                if (i >= 0 && c.moveToFirst() && !c.isNull(i)) read(c, i) else null
            }
        }.getOrNull()

    fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = listOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) { value /= 1024; unit++ }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit])
    }
}
