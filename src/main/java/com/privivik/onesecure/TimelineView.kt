/*
 * Draws a fixed-height timeline whose middle always shows centerMs. Recorded and motion ranges
 * appear as bands, with a time ruler below and a red center cursor labelled with the exact time.
 * Touch input changes only centerMs and spanMs, whose setters redraw the view. Changes are
 * reported through three callbacks: onScrub during a drag or pinch, onSeek once when a tap or drag
 * ends, and onZoom whenever the span changes. A touch that included a pinch never fires onSeek.
 */
package com.privivik.onesecure

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/** Centered axis = current time. Pinch zooms 1 minute to 1 week; tap seeks to that
 *  instant; drag scrubs. Recorded data scrolls and zooms with the same gesture. */
class TimelineView(context: Context) : View(context) {
    companion object { const val MIN_SPAN = 60_000L; const val MAX_SPAN = 7 * 86_400_000L }

    /**
     * Clamps the span to one minute through one week and reports the result through onZoom, but
     * not through onScrub, since the center stays put.
     */
    fun zoomTo(span: Long) { spanMs = span.coerceIn(MIN_SPAN, MAX_SPAN); onZoom(spanMs) }

    var centerMs = System.currentTimeMillis()
        set(v) { field = v; invalidate() }
    var spanMs = 2 * 3_600_000L
        set(v) { field = v; invalidate() }
    var tracks: Map<Long, Tracks> = emptyMap()
        set(v) { field = v; invalidate() }

    var onScrub: (Long) -> Unit = {}
    var onSeek: (Long) -> Unit = {}
    var onZoom: (Long) -> Unit = {}

    private val d = resources.displayMetrics.density
    private val bg = p("#1C2733"); private val rec = p("#2E9E5B")
    private val mot = p("#E8892B"); private val tick = p("#8A98A8").apply { strokeWidth = d }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#C9D3DD"); textSize = 11 * d }
    private val cursor = p("#FF4D4D").apply { strokeWidth = 2 * d }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 13 * d; isFakeBoldText = true; textAlign = Paint.Align.CENTER
    }
    private val hm = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val md = SimpleDateFormat("MM/dd HH", Locale.getDefault())
    private val hms = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault())

    private var lastX = 0f; private var downX = 0f; private var moved = false
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    var dragging = false; private set
    /**
     * Set by any pinch during a touch, so the final release ends the touch without a seek.
     */
    private var scaling = false

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(d: ScaleGestureDetector): Boolean { scaling = true; return true }
        override fun onScale(d: ScaleGestureDetector): Boolean {
            val f = d.scaleFactor; if (f <= 0f) return true
            val fx = d.focusX
            // This is the time under the pinch focus. With a width of 1000 px, a span of 2 h and
            // the focus at x 750, it lies 30 min after the center.
            val focusT = centerMs + ((fx - width / 2f) / width * spanMs).toLong()
            // Spreading the fingers gives a factor above 1 and shrinks the span, so f = 2 turns 2
            // h into 1 h.
            var newSpan = (spanMs / f).toLong().coerceIn(MIN_SPAN, MAX_SPAN)
            // keep the time under the pinch focus fixed while zooming
            centerMs = focusT - ((fx - width / 2f) / width * newSpan).toLong()
            spanMs = newSpan
            onZoom(spanMs)
            onScrub(centerMs)
            return true
        }
    })

    override fun onMeasure(w: Int, h: Int) =
        setMeasuredDimension(MeasureSpec.getSize(w), (96 * d).toInt())

    /**
     * The center time sits at mid-width and spanMs covers the full width. With a width of 1000 px
     * and a span of 2 h, center + 30 min lands at 750.
     */
    private fun x(ms: Long) = width / 2f + (ms - centerMs).toFloat() / spanMs * width

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        c.drawRect(0f, 0f, w, h, bg)
        val from = centerMs - spanMs / 2; val to = centerMs + spanMs / 2
        val ry = 30 * d; val rh = 24 * d; val my = 56 * d; val mh = 6 * d
        // Only ranges that overlap the visible window are drawn. Records fill the band at 30–54 dp
        // and motions the thin band at 56–62 dp.
        for (t in tracks.values) {
            t.records.forEach { r -> if (r.last > from && r.first < to) c.drawRect(RectF(x(r.first), ry, x(r.last), ry + rh), rec) }
            t.motions.forEach { r -> if (r.last > from && r.first < to) c.drawRect(RectF(x(r.first), my, x(r.last), my + mh), mot) }
        }
        // time ruler
        val step = when {
            spanMs > 3 * 86_400_000 -> 86_400_000L
            spanMs > 36 * 3_600_000 -> 6 * 3_600_000L
            spanMs > 12 * 3_600_000 -> 2 * 3_600_000L
            spanMs > 3 * 3_600_000 -> 3_600_000L
            spanMs > 1 * 3_600_000 -> 15 * 60_000L
            spanMs > 20 * 60_000 -> 5 * 60_000L
            else -> 60_000L
        }
        val tz = TimeZone.getDefault().getOffset(from)
        // Rounds down to a multiple of step in local time, so ticks fall on local clock
        // boundaries. The zone offset is taken at from and used for the whole span.
        var t = (from + tz) / step * step - tz
        while (t <= to) {
            val xx = x(t)
            c.drawLine(xx, 64 * d, xx, 74 * d, tick)
            c.drawText((if (step >= 6 * 3_600_000) md else hm).format(Date(t)), xx - 14 * d, 88 * d, text)
            t += step
        }
        // fixed center cursor = the time of the current view
        c.drawLine(w / 2, 22 * d, w / 2, 76 * d, cursor)
        c.drawText(hms.format(Date(centerMs)), w / 2, 17 * d, label)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        scaler.onTouchEvent(e)
        when (e.actionMasked) {
            // Keeps parents from intercepting events until release, so a scrolling container
            // cannot take over a horizontal drag.
            MotionEvent.ACTION_DOWN -> { dragging = true; moved = false; lastX = e.x; downX = e.x; scaling = false; parent?.requestDisallowInterceptTouchEvent(true) }
            MotionEvent.ACTION_POINTER_DOWN -> { scaling = true }
            MotionEvent.ACTION_MOVE -> {
                if (e.pointerCount == 1 && !scaler.isInProgress) {
                    val x = e.getX(0)
                    // Movement counts only once it exceeds the touch slop, so a slightly shaky tap
                    // stays a tap.
                    if (!moved && abs(x - downX) > slop) moved = true
                    // Moving the finger right shows earlier time. On a 1000 px view with a span of
                    // 2 h, 100 px moves the center back 12 min.
                    if (moved) { centerMs -= ((x - lastX) / width * spanMs).toLong(); onScrub(centerMs) }
                    lastX = x
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Rebases lastX onto the finger that stays down, so lifting one pinch finger does
                // not make the drag jump.
                val keep = if (e.actionIndex == 0) 1 else 0
                if (keep < e.pointerCount) lastX = e.getX(keep)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false; parent?.requestDisallowInterceptTouchEvent(false)
                if (!scaling && e.actionMasked == MotionEvent.ACTION_UP) {
                    // A tap without movement first moves the center to the tapped instant. Both
                    // taps and drags then report the center once through onSeek.
                    if (!moved) centerMs += ((e.x - width / 2f) / width * spanMs).toLong()
                    onSeek(centerMs)
                }
                scaling = false
            }
        }
        return true
    }

    private fun p(hex: String) = Paint().apply { color = Color.parseColor(hex) }
}
