/*
 * Registers under MediaStore's authority as the media provider, keeping each inserted row's values
 * with a cache file that openFile writes and query reads columns from.
 */
package com.example.superchat

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

/** Android's media provider, which Robolectric does not have: keeps what is saved under MediaStore and gives its columns back. */
class MediaStoreDouble : ContentProvider() {
    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Ids count up from the row total: the first insert gets id 1 and file media-1. Rows are
        // never removed here, so ids stay unique until install clears them.
        val row = ContentUris.withAppendedId(uri, (rows.size + 1).toLong())
        rows[row] = values!! to File(context!!.cacheDir, "media-${rows.size + 1}")
        return row
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(rows.getValue(uri).second, ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? =
        rows[uri]?.let { (values, _) -> MatrixCursor(projection).apply { addRow(projection!!.map { values.get(it) }) } }
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    companion object {
        /**
         * Shared across instances and read directly by ChatFileTest; install empties it for each
         * test.
         */
        val rows = mutableMapOf<Uri, Pair<ContentValues, File>>()

        fun install() {
            rows.clear()
            Robolectric.setupContentProvider(MediaStoreDouble::class.java, MediaStore.AUTHORITY)
        }
    }
}
