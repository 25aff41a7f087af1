package com.privivik.onesecure

import android.app.TimePickerDialog
import android.view.MotionEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.Setting
import standin.StandIn
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val now = System.currentTimeMillis()
    /** A minute at least ten minutes back, and a recording that ends 3 s after it. */
    private val minute = (now - 11 * 60_000) / 60_000 * 60_000
    /**
     * With now at 12:34:56.789, minute is 12:23:00 and the recording runs from 11:43:00 to
     * 12:23:03. So minute - 30 min lies inside the recording, and minute itself is 3 s before its
     * end.
     */
    private var st: StandIn = Host.standIn(Setting(recordings = listOf(minute - 40 * 60_000..minute + 3_000)))
    @After fun stop() = st.stop()

    /**
     * Wraps a started PlaybackActivity; both the timeline and a SurfaceView must exist in its
     * decor view, or a !! fails as soon as the Screen is built.
     */
    private class Screen(val a: PlaybackActivity) {
        val root = a.window.decorView
        val timeline = Host.find(root, TimelineView::class.java)!!
        init { Host.surface(Host.find(root, android.view.SurfaceView::class.java)!!) }
        fun key(t: String) = Host.button(root, t)
        // info is the last text under the content view; the tests read the search messages from
        // it.
        fun info() = Host.texts(a.findViewById<android.view.View>(android.R.id.content)!!).last()
        fun tracks() = timeline.tracks.values.flatMap { it.records }
    }

    private fun open(k: String, row: Int = 0): Screen {
        val live = Live.open(st.server(k), row)
        live.key(L.t(R.string.playback_timeline)).performClick()
        val p = Screen(started(live.a, PlaybackActivity::class.java))
        Host.waitFor(what = "$k tracks") { p.tracks().isNotEmpty() || p.info().isNotEmpty() }
        return p
    }

    /**
     * distinct merges repeated identical requests, so a size check counts different request lines,
     * not repeats.
     */
    private fun requests(part: String) = st.log.filter { it.contains(part) }.distinct()

    @Test fun recordersPlayTheirAcPlaybackWithSyncCalls() {
        for (k in listOf("nvr", "enr")) {
            val p = open(k)
            // minute - 30 min lies ten minutes after the recording's start, so some track must
            // cover it.
            assertTrue(p.tracks().any { minute - 30 * 60_000 in it })
            p.key(L.t(R.string.play)).performClick()
            val time = Host.find(p.root, android.widget.Button::class.java) { it.text.matches(Regex("\\d\\d:\\d\\d:\\d\\d")) }!!
            val shown = time.text
            Host.waitFor(what = "$k position") { time.text != shown && requests("$k GET /Media/SyncPlayback/Play?").isNotEmpty() }
            assertTrue(requests("$k GET /Media/SyncPlayback/setcurrenttime?").isNotEmpty())
            p.key(L.t(R.string.pause)).performClick()
            Host.waitFor(what = "$k pause") { requests("$k GET /Media/SyncPlayback/Pause?").isNotEmpty() }
        }
    }

    @Test fun hikPlaysTheSegmentOverRtspAndRefusesRecording() {
        val p = open("hik")
        assertTrue(p.tracks().any { minute - 30 * 60_000 in it })
        p.key(L.t(R.string.play)).performClick()
        Host.waitFor(what = "hik playback") { requests("hik RTSP DESCRIBE rtsp://${st.host}:${st.rtsp["hik"]}/Streaming/tracks/101?starttime=").isNotEmpty() }
        p.key(L.t(R.string.record)).performClick()
        // The refusal is read at once from the latest toast, so the record key must show it during
        // the click itself.
        assertEquals(L.t(R.string.record_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test fun cameraPlaysSdFramesFromThePickedTimeAndGoesOnAtTheEnd() {
        val p = open("camera")
        assertTrue(p.tracks().any { minute - 30 * 60_000 in it })
        val cal = Calendar.getInstance().apply { timeInMillis = minute }
        Host.find(p.root, android.widget.Button::class.java) { it.text.matches(Regex("\\d\\d:\\d\\d:\\d\\d")) }!!.performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // minute is a whole minute, so its hour and minute alone pick it; the request then carries
        // that time in seconds, with 1800 as the second field.
        picker.updateTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
        Host.waitFor(what = "frames from the picked minute") { requests("GET_FRAMES=${minute / 1000},1800").isNotEmpty() }
        Host.waitFor(what = "the next request at the end of the stream") { requests("GET_FRAMES=").size >= 2 }
    }

    @Test fun keysTimelineAndMissingDays() {
        val p = open("nvr")
        val tl = p.timeline
        val start = tl.centerMs
        p.key(L.t(R.string.fwd_30)).performClick()
        assertEquals(start + 30_000, tl.centerMs)
        // At ten seconds before now, a forward step of 30 s would pass the present.
        tl.centerMs = System.currentTimeMillis() - 10_000
        p.key(L.t(R.string.fwd_30)).performClick()
        val top = tl.centerMs
        // The forward key stops about 5 s before now; the check allows a 1 s window for the time
        // that passes during the test.
        assertTrue(top <= System.currentTimeMillis() - 5000 && top > System.currentTimeMillis() - 6000)
        p.key(L.t(R.string.back_30)).performClick()
        assertEquals(top - 30_000, tl.centerMs)
        p.key(L.t(R.string.zoom_in)).performClick()
        assertEquals(3_600_000L, tl.spanMs)
        p.key(L.t(R.string.hours_24)).performClick()
        assertEquals(86_400_000L, tl.spanMs)
        tl.layout(0, 0, 1000, 100)
        val c = tl.centerMs
        tl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250f, 50f, 0))
        tl.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 250f, 50f, 0))
        // The view is 1000 px wide and shows 24 h, so a tap at x = 250 lies 250 px left of the
        // centre, a quarter of the span: 24 h / 4 = 6 h back.
        assertEquals(c - 6 * 3_600_000L, tl.centerMs)
        Host.waitFor(what = "an empty day") { p.info().startsWith("No recordings on ") }
        st.stop()
        p.key(L.t(R.string.zoom_out)).performClick()
        tl.centerMs = c - 3 * 86_400_000L
        p.key(L.t(R.string.back_30)).performClick()
        Host.waitFor(what = "failed search") { p.info().startsWith(L.t(R.string.tracks_failed) + ": ") }
        st = Host.standIn()
    }
}
