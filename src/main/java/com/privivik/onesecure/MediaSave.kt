/*
 * Saves snapshots as JPEG files and provides the naming, folder and path-text helpers that
 * Recorder also uses for video. On API 29 and later, files go through MediaStore with a relative
 * path under Pictures or Movies. Below that, they are written to a directory chosen by legacyDir
 * and then handed to the media scanner. describe builds the location text shown to the user.
 */
package com.privivik.onesecure

import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** MediaStore saving helper: photos go to Pictures/<folder>, video to Movies/<folder>.
 *  Before API 29 without storage permission, files go to the app's own directory. */
object MediaSave {
    const val ALBUM = "OneSecure"
    private val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)

    /**
     * Always false on API 29 and later; below that, it stays true until WRITE_EXTERNAL_STORAGE is
     * granted.
     */
    fun needsPermission(c: Context): Boolean =
        Build.VERSION.SDK_INT < 29 &&
            c.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED

    /**
     * Picks the public top directory when writing there is allowed, otherwise the app-specific
     * external one; callers create the folder with mkdirs.
     */
    fun legacyDir(c: Context, top: String, folder: String): File =
        if (Build.VERSION.SDK_INT >= 29 || !needsPermission(c))
            File(Environment.getExternalStoragePublicDirectory(top), folder)
        else File(c.getExternalFilesDir(top), folder)

    fun scan(c: Context, f: File) =
        MediaScannerConnection.scanFile(c, arrayOf(f.absolutePath), null, null)

    /** Human path message for the saved location. */
    fun describe(c: Context, folder: String, video: Boolean): String {
        val top = if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
        // From 29 on, the text comes from the internal_storage string with top and folder; earlier
        // it is the path legacyDir writes to, or "app" when that directory is unavailable.
        return if (Build.VERSION.SDK_INT >= 29) L.t(R.string.internal_storage, top, folder)
        else ((if (needsPermission(c)) c.getExternalFilesDir(top) else Environment.getExternalStoragePublicDirectory(top))
            ?.absolutePath ?: "app") + "/$folder"
    }

    /** One naming convention app-wide: <camera>_<date>_<time>.ext (date/time last). */
    fun fileName(camera: String, ext: String): String {
        // Runs of characters other than letters, digits, underscore and hyphen become one
        // underscore, and edge underscores are trimmed. For example, "Front Door #2" becomes
        // Front_Door_2 before the timestamp is appended; an empty result becomes camera.
        val safe = camera.replace(Regex("[^A-Za-z0-9_\\-]+"), "_").trim('_').ifEmpty { "camera" }
        return "${safe}_${stamp.format(Date())}.$ext"
    }

    /** Saves the bitmap as a JPEG under Pictures/<folder>; returns the shown path or null. */
    fun savePhoto(c: Context, bmp: Bitmap, camera: String, folder: String): String? {
        val name = fileName(camera, "jpg")
        return try {
            if (Build.VERSION.SDK_INT >= 29) {
                val v = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folder)
                }
                // A null insert returns null before anything is written.
                val u = c.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v)
                    ?: return null
                c.contentResolver.openOutputStream(u)?.use {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 92, it)
                }
            } else {
                // The mkdirs result is ignored; a missing directory makes FileOutputStream throw,
                // and the catch turns that into null.
                val d = legacyDir(c, Environment.DIRECTORY_PICTURES, folder).apply { mkdirs() }
                val f = File(d, name)
                FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
                scan(c, f)
            }
            // The shown path is describe's folder text plus the file name; any exception in either
            // branch returns null instead.
            describe(c, folder, false) + "/" + name
        } catch (e: Exception) { null }
    }

}
