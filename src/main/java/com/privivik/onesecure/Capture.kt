/*
 * Takes photos and recordings from one live view. A photo either saves the visible ImageView
 * bitmap or copies the SurfaceView pixels with PixelCopy; the file is then saved on a background
 * thread and the result is shown as a toast on the main thread. Recording creates a Recorder,
 * routes the player's frame callback to it through attach, and shows an overlay timer until
 * stopRecord clears the recorder and removes the listener. Call attach whenever the player
 * changes, so that a recording in progress keeps getting frames.
 */
package com.privivik.onesecure

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

/**
 * 拍照 + 录像，画面来自同一路播放。
 * 照片 = 当前视频帧的像素抓取，或 ImageView 当前图。
 * 录像 = 播放器帧回调给出的帧，送进 Recorder。
 */
class Capture(
    private val activity: Activity,
    frame: FrameLayout,
    private val surface: SurfaceView,
    private val image: ImageView?,
    private val camera: String,
    private val folder: String
) {
    /**
     * PixelCopy results, toasts after background saves, and timer ticks all run on this
     * main-thread handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private var player: AcStreamPlayer? = null
    private var recorder: Recorder? = null
    private val rec = TextView(activity)
    /**
     * Makes sure storage permission is requested at most once per instance, even if the user
     * refuses it.
     */
    private var asked = false

    var recordButton: Button? = null

    /** 能否录像。 */
    var canRecord: () -> Boolean = { true }

    /**
     * The overlay label stays hidden until recording starts. Its padding is 6dp across and 3dp
     * down, so at density 2.0 that is 12px and 6px.
     */
    init {
        rec.setTextColor(Color.WHITE)
        rec.textSize = 12f
        rec.setBackgroundColor(Color.parseColor("#C0D32F2F"))
        val d = activity.resources.displayMetrics.density
        val p = (6 * d).toInt()
        rec.setPadding(p, p / 2, p, p / 2)
        rec.visibility = View.GONE
        frame.addView(rec, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
    }

    /**
     * True exactly while a Recorder exists. startRecord sets it and stopRecord clears it.
     */
    val recording: Boolean get() = recorder != null

    /** 接到当前的播放器；录像中则把帧转给 Recorder。 */
    fun attach(p: AcStreamPlayer?) {
        // Detach the old player first so it stops sending frames once it has been replaced.
        player?.frameListener = null
        player = p
        val r = recorder
        // The listener is installed only while recording. With no recorder, null is passed, so the
        // new player sends no frames.
        player?.frameListener = if (r != null) ({ b: ByteArray -> r.feed(b) }) else null
    }

    private fun askStorage() {
        if (MediaSave.needsPermission(activity) && !asked) {
            asked = true
            activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 5151)
        }
    }

    // ── 拍照 ──
    fun photo() {
        askStorage()
        // A visible ImageView takes priority over the surface. A missing or non-bitmap drawable
        // shows no_picture.
        if (image != null && image.visibility == View.VISIBLE) {
            val b = (image.drawable as? BitmapDrawable)?.bitmap
            if (b == null) { toast(L.t(R.string.no_picture)); return }
            save(b); return
        }
        // 视频：抓 SurfaceView 的像素
        val w = surface.width
        val h = surface.height
        // A zero-size or invalid surface has nothing to copy.
        if (w <= 0 || h <= 0 || !surface.holder.surface.isValid) {
            toast(L.t(R.string.no_picture)); return
        }
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        try {
            // The copy is asynchronous and its result arrives on main. The bitmap is saved only on
            // SUCCESS.
            PixelCopy.request(surface, bmp, { r ->
                if (r == PixelCopy.SUCCESS) save(bmp) else toast(L.t(R.string.photo_failed))
            }, main)
        } catch (e: Exception) {
            toast(L.t(R.string.photo_failed))
        }
    }

    private fun save(bmp: Bitmap) {
        // Saving runs off the main thread. A null location means the save failed.
        Thread {
            val where = MediaSave.savePhoto(activity, bmp, camera, folder)
            main.post { toast(if (where != null) L.t(R.string.saved_to_album) else L.t(R.string.photo_save_failed)) }
        }.start()
    }

    // ── 录像 ──
    fun toggleRecord() { if (recording) stopRecord() else startRecord() }

    fun startRecord() {
        // A repeat call while recording is ignored, so only one Recorder ever exists.
        if (recording) return
        askStorage()
        if (!canRecord()) { toast(L.t(R.string.record_unavailable)); return }
        recorder = Recorder(activity, camera, folder)
        // Reattach the current player so its frames go to the new recorder.
        attach(player)   // 把录制接上帧流
        recordButton?.text = L.t(R.string.stop_recording)
        rec.visibility = View.VISIBLE
        tick()
    }

    private fun tick() {
        val r = recorder ?: return
        // For example, 125000 ms gives 125 s, which shows as "02:05".
        val sec = (System.currentTimeMillis() - r.startedAt) / 1000
        val mm = String.format("%02d:%02d", sec / 60, sec % 60)
        // The waiting suffix stays until the recorder has received its first frame.
        rec.text = "● REC $mm" + if (r.frames == 0L) L.t(R.string.rec_waiting) else ""
        // Reschedules itself every 500 ms. The loop ends on the first tick after the recorder
        // becomes null.
        main.postDelayed({ tick() }, 500)
    }

    fun stopRecord() {
        val r = recorder ?: return
        // Clearing this first stops the recording flag and the tick loop at once.
        recorder = null
        player?.frameListener = null
        recordButton?.text = L.t(R.string.record)
        rec.visibility = View.GONE
        // The recording is finalized off the main thread. A null result is reported as nothing
        // recorded.
        Thread {
            val where = r.stop()
            main.post { toast(if (where != null) L.t(R.string.saved_to_album) else L.t(R.string.nothing_recorded)) }
        }.start()
    }

    private fun toast(s: String) = Toast.makeText(activity, s, Toast.LENGTH_LONG).show()
}
