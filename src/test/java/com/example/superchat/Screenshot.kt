/*
 * Writes an activity's window into an ARGB_8888 bitmap via PixelCopy, and bitmaps to PNG files.
 */
package com.example.superchat

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import java.io.File
import org.robolectric.Shadows.shadowOf

/** The activity's window as a bitmap (needs @GraphicsMode(NATIVE)). */
fun screenshot(activity: Activity): Bitmap {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    var result = -1
    PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
    // The copy result is posted to the main looper; idling it runs that callback before the check,
    // so -1 means it never came.
    shadowOf(Looper.getMainLooper()).idle()
    check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
    return bitmap
}

fun Bitmap.savePng(file: File): File {
    file.parentFile?.mkdirs()
    file.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
