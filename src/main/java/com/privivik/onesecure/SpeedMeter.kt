/*
 * Overlays a once-per-second readout of this app's received-data rate and, optionally, a frame
 * rate. The `tick` runnable repeats itself on the main looper. It keeps the previous byte count,
 * frame count and timestamp, and turns their differences into per-second rates. `start` and `stop`
 * toggle `running` and the posted callback, and `frames` may be replaced at any time to supply a
 * frame total.
 */
package com.privivik.onesecure

import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Live speed readout overlaid (top-right) on the viewer. Shows the download rate of the
 * app's Android UID and, when [frames] supplies a frame counter, the video frame rate.
 * If no frame counter is supplied, the fps part is simply omitted.
 */
class SpeedMeter(frame: FrameLayout) {
    /**
     * Every tick runs on the main thread, so the fields below are touched only there.
     */
    private val main = Handler(Looper.getMainLooper())
    private val view = TextView(frame.context).apply {
        setTextColor(android.graphics.Color.WHITE)
        textSize = 12f
        // semi-transparent black background
        setBackgroundColor(android.graphics.Color.parseColor("#80000000"))
        val p = (6 * frame.resources.displayMetrics.density).toInt()
        setPadding(p, p / 2, p, p / 2)
    }
    private var running = false
    /**
     * A value of -1 means there is no baseline yet, so the next tick only records one.
     */
    private var lastBytes = -1L
    private var lastFrames = -1L
    private var lastTime = 0L

    /** Returns the current running total of decoded frames, or null if unknown. */
    var frames: () -> Long? = { null }

    /**
     * Attached once, at construction; the view stays in `frame` after `stop`.
     */
    init { frame.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END)) }

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            val now = System.currentTimeMillis()
            val bytes = TrafficStats.getUidRxBytes(android.os.Process.myUid())
            // An unsupported counter blanks the text, but the value is still stored as the
            // baseline.
            if (bytes == TrafficStats.UNSUPPORTED.toLong()) { view.text = "" }
            else if (lastBytes >= 0 && now > lastTime) {
                // Example: 250,000 bytes over 1000 ms is 2,000,000 bps.
                val bps = (bytes - lastBytes) * 8.0 * 1000 / (now - lastTime)
                val f = frames()
                // Example: 30 more frames over 1000 ms is 30 fps. A null counter stores -1, so fps
                // is omitted on the next tick too.
                val fps = if (f != null && lastFrames >= 0) (f - lastFrames) * 1000.0 / (now - lastTime) else null
                lastFrames = f ?: -1
                view.text = "↓ ${format(bps)}" + (fps?.let { "  ·  ${"%.0f".format(it)} fps" } ?: "")
            } else lastFrames = frames() ?: -1
            lastBytes = bytes; lastTime = now
            main.postDelayed(this, 1000)
        }
    }

    /**
     * Resetting `lastBytes` makes the first tick after a restart only set a baseline. The
     * `running` guard prevents two tick chains from being posted.
     */
    fun start() { if (running) return; running = true; lastBytes = -1; view.text = "↓ …"; main.post(tick) }
    /**
     * Clearing `running` also makes an already-dequeued tick return without reposting.
     */
    fun stop() { running = false; main.removeCallbacks(tick) }

    companion object {
        /**
         * Examples: 1,500,000 is "1.5 Mbps", 64,000 is "64 kbps", and 999 is "999 bps".
         */
        fun format(bps: Double) = when {
            bps >= 1_000_000 -> "%.1f Mbps".format(bps / 1_000_000)
            bps >= 1_000 -> "%.0f kbps".format(bps / 1_000)
            else -> "%.0f bps".format(bps)
        }
    }
}
