/*
 * Switches a video frame in a vertical column between its normal inline size and a landscape
 * fullscreen view, and handles zoom and pan while fullscreen. `enter` hides the frame's siblings,
 * the column's padding and the system bars, stretches the frame to the column's parent and
 * registers a back handler. `exit` undoes each of these steps. Touches on the frame pass through a
 * pinch detector and a gesture detector for zoom, pan, double-tap and a tap that shows the exit
 * button. Layout listeners call `place`, which fits the pictures to the stream's aspect ratio
 * using the size last given to `videoSize`.
 */
package com.privivik.onesecure

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

/** Landscape fullscreen for a video frame: the Activity rotates to landscape,
 *  the column's other children and the system bars are hidden, and the frame
 *  fills its parent's height. [pictures] are the surfaces inside [frame] that
 *  this class fits, zooms, and pans. */
class FullScreen(
    private val activity: Activity,
    private val column: LinearLayout,
    private val frame: FrameLayout,
    private val pictures: List<View>,
) {
    /**
     * Guards `enter` and `exit` so that repeated calls do nothing, and decides whether touches are
     * handled and how `place` sizes the pictures.
     */
    var on = false
        private set
    private val hidden = ArrayList<Pair<View, Int>>()      // (child, previous visibility)
    /**
     * Filled by `enter` and put back by `exit`; the column has no padding while fullscreen.
     */
    private var padding = IntArray(4)                      // saved left/top/right/bottom
    /**
     * The aspect ratio is 16:9 until `videoSize` reports the stream's real size.
     */
    private var videoW = 16
    private var videoH = 9
    /**
     * Zoom stays in 1..4 through `setZoom`; the pan is a pixel offset, reset to zero whenever the
     * zoom returns to 1.
     */
    private var zoom = 1f
    private var panX = 0f
    private var panY = 0f
    /**
     * Set only on API 33 and up, and cast back in `exit` to unregister it.
     */
    private var backCallback: Any? = null

    private val exitKey = TextView(activity).apply {
        text = L.t(R.string.exit_fullscreen)
        setTextColor(0xFFFFFFFF.toInt())
        textSize = 14f
        setBackgroundColor(0xB0000000.toInt())
        (resources.displayMetrics.density * 10).toInt().let { setPadding(it, it / 2, it, it / 2) }
        visibility = View.GONE
        setOnClickListener { exit() }
    }
    /**
     * The same Runnable is kept so it can be removed before it is posted again; each tap restarts
     * the full 3-second timer.
     */
    private val hideExit = Runnable { exitKey.visibility = View.GONE }
    private var lastMulti = 0L     // time of the last multi-touch event

    private val scaler = ScaleGestureDetector(activity, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            // The scale factor multiplies the current zoom, so a zoom of 2 with a factor of 1.1
            // becomes 2.2, then clamped.
            setZoom(zoom * d.scaleFactor)
            lastMulti = System.currentTimeMillis()
            return true
        }
    })
    private val gestures = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down lets the detector receive the taps, scrolls and double taps that
        // follow.
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // A two-finger gesture's lifts register as taps — that must not
            // flash the exit button.
            if (System.currentTimeMillis() - lastMulti < 400) return true
            exitKey.visibility = View.VISIBLE             // tap shows exit, auto-hides
            exitKey.removeCallbacks(hideExit)
            exitKey.postDelayed(hideExit, 3000)
            return true
        }
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Double-tap switches between fit and 2×; any zoom above 1.05 counts as zoomed, so
            // 1.03 goes to 2.
            setZoom(if (zoom > 1.05f) 1f else 2f)
            return true
        }
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (zoom <= 1f || e2.pointerCount > 1) return false   // only a single finger pans a zoomed picture
            // The scroll distances are the finger's movement reversed, so subtracting them makes
            // the picture follow the finger.
            panX -= dx
            panY -= dy
            applyZoom()
            return true
        }
    })

    init {
        // The exit button lives on the frame, so it stays visible in fullscreen.
        frame.addView(exitKey, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.TOP))
        // When off, the touch listener returns false, so the tap reaches this click listener; when
        // on, the touch listener consumes every event and no click fires.
        frame.setOnClickListener { if (!on) enter() }
        frame.setOnTouchListener { _, e ->
            if (!on) return@setOnTouchListener false
            // Remember multi-touch so its finger lifts aren't taken as a tap.
            if (e.pointerCount > 1) lastMulti = System.currentTimeMillis()
            scaler.onTouchEvent(e)
            gestures.onTouchEvent(e)
            true
        }
        // Refit the pictures whenever the frame's layout changes.
        frame.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> place() }
        // While fullscreen, keep the frame as tall as the column's parent; otherwise at the video's
        // aspect ratio, so a width that changes only after leaving fullscreen (the rotation back
        // to portrait) still gives the right height.
        (column.parent as? View)?.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            val h = if (on) v.height else frame.width * videoH / videoW
            if (frame.layoutParams.height != h && h > 0) {
                // The height is set only when it differs from the wanted one, which avoids a new
                // layout request on every pass.
                frame.layoutParams = frame.layoutParams.apply { height = h }
            }
        }
    }

    private fun setZoom(z: Float) {
        // Values outside 1..4 are clamped, so 5 becomes 4 and 0.5 becomes 1.
        zoom = z.coerceIn(1f, 4f)
        if (zoom == 1f) { panX = 0f; panY = 0f }
        applyZoom()
    }

    private fun applyZoom() {
        for (p in pictures) {
            // A picture's scaled size hangs over the frame by (factor-1)/2 per
            // side; clamp the pan so it can never empty the surface.
            val mx = p.width * (zoom - 1) / 2f
            // At zoom 2 a 1000-px-wide picture overhangs by 500 px on each side, so panX is held
            // within ±500.
            val my = p.height * (zoom - 1) / 2f
            panX = panX.coerceIn(-mx, mx)
            panY = panY.coerceIn(-my, my)
            p.scaleX = zoom
            p.scaleY = zoom
            p.translationX = panX
            p.translationY = panY
        }
    }

    /** The stream's real size: off fullscreen the frame takes the video's
     *  aspect ratio, and the pictures are refitted. */
    fun videoSize(w: Int, h: Int) {
        // Non-positive sizes are ignored, which keeps `videoW` and `videoH` usable as divisors
        // here and in `place`.
        if (w <= 0 || h <= 0) return
        videoW = w
        videoH = h
        if (!on && frame.width > 0)
            // A 1080-px-wide frame with 1920×1080 video gets 1080*1080/1920 = 607 px of height,
            // after integer division.
            frame.layoutParams = frame.layoutParams.apply { height = frame.width * videoH / videoW }
        place()
    }

    fun toggle() = if (on) exit() else enter()

    fun enter() {
        if (on) return
        on = true
        // Cleared so that only the current siblings are restored later.
        hidden.clear()
        // Only the video stays: hide every sibling of the frame, remembering
        // its visibility.
        for (i in 0 until column.childCount) {
            val c = column.getChildAt(i)
            // The check is by identity, so every view other than the frame itself is hidden.
            if (c !== frame) { hidden.add(c to c.visibility); c.visibility = View.GONE }
        }
        padding = intArrayOf(column.paddingLeft, column.paddingTop, column.paddingRight, column.paddingBottom)
        column.setPadding(0, 0, 0, 0)
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        bars(false)
        // The frame fills the height of the column's parent, scrolled to the top.
        val viewport = (column.parent as? View)?.height?.takeIf { it > 0 } ?: -1
        frame.layoutParams = frame.layoutParams.apply { height = viewport }
        (column.parent as? ScrollView)?.scrollTo(0, 0)
        if (Build.VERSION.SDK_INT >= 33) {
            val cb = OnBackInvokedCallback { exit() }
            // The overlay priority makes back leave fullscreen before other back handling runs.
            activity.onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_OVERLAY, cb)
            backCallback = cb
        }
    }

    fun exit() {
        if (!on) return
        on = false
        // Called before restoring the layout, so the pictures lose their scale and pan.
        setZoom(1f)
        exitKey.visibility = View.GONE
        // Each sibling gets back its own saved visibility, not a blanket VISIBLE.
        for ((c, vis) in hidden) c.visibility = vis
        hidden.clear()
        column.setPadding(padding[0], padding[1], padding[2], padding[3])
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        bars(true)
        // Posted so that it reads the frame width after the siblings have been restored and laid
        // out again; the rotation back, which may come later, is fitted by the parent's listener.
        frame.post {
            if (frame.width > 0)
                frame.layoutParams = frame.layoutParams.apply { height = frame.width * videoH / videoW }
        }
        if (Build.VERSION.SDK_INT >= 33) {
            (backCallback as? OnBackInvokedCallback)?.let {
                activity.onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it)
            }
            backCallback = null
        }
    }

    /** While fullscreen, fit every picture to the stream's aspect ratio,
     *  centred in the frame; leftover frame area stays the frame's background.
     *  Off fullscreen the pictures fill the frame. */
    private fun place() {
        // Posted so that it runs after the current layout pass, when the frame's size is final.
        frame.post {
            for (p in pictures) {
                val lp = p.layoutParams as? FrameLayout.LayoutParams ?: continue
                // Off fullscreen, or before the frame has a size, the pictures simply fill the
                // frame.
                if (!on || frame.width <= 0 || frame.height <= 0) {
                    if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT || lp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                        lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                        p.layoutParams = lp
                    }
                    continue
                }
                // The largest scale that fits both sides: a 2400×1080 frame with 1920×1080 video
                // gives min(1.25, 1.0) = 1.0, so 1920×1080 is centred with 240 px left over on
                // each side.
                val s = minOf(frame.width.toFloat() / videoW, frame.height.toFloat() / videoH)
                val w = (videoW * s).toInt()
                val h = (videoH * s).toInt()
                // Layout params are reassigned only on a change, so that a fresh layout, and with
                // it another `place`, does not repeat when nothing moved.
                if (lp.width != w || lp.height != h || lp.gravity != Gravity.CENTER) {
                    lp.width = w
                    lp.height = h
                    lp.gravity = Gravity.CENTER
                    p.layoutParams = lp
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun bars(show: Boolean) {
        val w = activity.window
        if (Build.VERSION.SDK_INT >= 30) {
            // Without an insets controller, the bars are left as they are.
            val c = w.insetsController ?: return
            if (show) c.show(WindowInsets.Type.systemBars())
            else {
                c.hide(WindowInsets.Type.systemBars())
                // Hidden bars can come back briefly with a swipe, and they hide again afterwards.
                c.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Below API 30 the legacy flags do the same job; 0 clears them all and shows the bars
            // again.
            w.decorView.systemUiVisibility = if (show) 0
                else (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }
}
