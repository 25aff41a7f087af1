/*
 * Robolectric tests of the live screen, driven through Live. They cover photos taken from the
 * still and from the playing video, recordings saved to the album along with the REC timer, and
 * entering and leaving fullscreen. They also cover the double-tap zoom and the frame's shape after
 * the phone turns.
 */
package com.privivik.onesecure

import android.content.pm.ActivityInfo
import android.view.MotionEvent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private val st: StandIn = Host.standIn()
    @After fun stop() = st.stop()

    /**
     * The description string is built once, when toast is called, so a failed wait reports the
     * toast that was shown at the start of the wait.
     */
    private fun toast(text: String) = Host.waitFor(what = "toast $text (${ShadowToast.getTextOfLatestToast()})") { ShadowToast.getTextOfLatestToast() == text }

    @Test fun photosFromTheStillAndFromTheVideo() {
        val live = Live.open(st.server("hik"))
        live.key(L.t(R.string.snapshot)).performClick()
        live.key(L.t(R.string.take_photo)).performClick()
        // Before the still has loaded, taking a photo shows no_picture at once, with no wait.
        assertEquals(L.t(R.string.no_picture), ShadowToast.getTextOfLatestToast())
        val image = live.image
        Host.waitFor(what = "still") { image.drawable != null }
        live.key(L.t(R.string.take_photo)).performClick()
        toast(L.t(R.string.saved_to_album))
        // The toast is reset so that the next wait cannot match the earlier saved toast.
        ShadowToast.reset()
        live.key(L.t(R.string.live)).performClick()
        live.playing("Main")
        live.key(L.t(R.string.take_photo)).performClick()
        toast(L.t(R.string.saved_to_album))
    }

    @Test fun recordingTheAcStreamSavesAnMp4() {
        val live = Live.open(st.server("enr"))
        live.playing("Main")
        live.key(L.t(R.string.record)).performClick()
        // Stopping right after starting records nothing and shows nothing_recorded.
        live.key(L.t(R.string.stop_recording)).performClick()
        toast(L.t(R.string.nothing_recorded))
        live.key(L.t(R.string.record)).performClick()
        val rec = Host.find(live.root, android.widget.TextView::class.java) { it.text.startsWith("● REC") }!!
        Host.waitFor(what = "frames recorded") { rec.text.matches(Regex("● REC 00:0\\d")) }
        // The extra 1.5 s lets more frames be recorded before the stop.
        Thread.sleep(1500)
        live.key(L.t(R.string.stop_recording)).performClick()
        toast(L.t(R.string.saved_to_album))
        assertEquals(View.GONE, rec.visibility)
        live.key(L.t(R.string.record)).performClick()
        Host.waitFor(what = "frames recorded") { rec.text.matches(Regex("● REC 00:0\\d")) }
        ShadowToast.reset()
        // A recording that is still running is saved when the activity pauses and stops, with no
        // stop tap needed.
        Host.controllers[live.a]!!.pause().stop()
        toast(L.t(R.string.saved_to_album))
        val rtsp = Live.open(st.server("rtsp"))
        rtsp.playing("Main")
        rtsp.key(L.t(R.string.record)).performClick()
        // An rtsp connection refuses to record, and the toast appears at once.
        assertEquals(L.t(R.string.record_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test fun tappingTheVideoEntersFullscreenAndBackLeavesIt() {
        val live = Live.open(st.server("enr"))
        val frame = live.surface.parent as View
        val info = Host.find(live.root, android.widget.TextView::class.java) { it.text == L.t(R.string.tap_fullscreen) }!!
        frame.performClick()
        assertEquals(View.GONE, info.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, live.a.requestedOrientation)
        for ((t, a) in listOf(0L to MotionEvent.ACTION_DOWN, 20L to MotionEvent.ACTION_UP, 100L to MotionEvent.ACTION_DOWN, 120L to MotionEvent.ACTION_UP))
            // There are two down-up pairs 100 ms apart, with downTime 0 and then 100, which makes
            // a double tap. It zooms the surface to scaleX 2, and back resets it to 1.
            frame.dispatchTouchEvent(MotionEvent.obtain(if (t < 100) 0 else 100, t, a, 50f, 50f, 0))
        assertEquals(2f, live.surface.scaleX)
        live.a.onBackPressed()
        assertEquals(View.VISIBLE, info.visibility)
        assertEquals(1f, live.surface.scaleX)
        frame.performClick()
        Host.find(live.root, android.widget.TextView::class.java) { it.text == L.t(R.string.exit_fullscreen) }!!.performClick()
        assertEquals(View.VISIBLE, info.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, live.a.requestedOrientation)
        // Leaving fullscreen in landscape, then turning back to portrait: the frame keeps the
        // video's 128x96 shape at the portrait width.
        live.playing("Main")
        frame.performClick()
        turn(live, "+land")
        live.a.onBackPressed()
        Host.waitFor { true }
        turn(live, "+port")
        // For example, a portrait width of 480 gives a height of 480 × 96 / 128 = 360.
        assertEquals(frame.width * 96 / 128, frame.height)
    }

    /** Turns the phone, as the rotation that the screen asked for does. */
    private fun turn(live: Live, q: String) {
        org.robolectric.RuntimeEnvironment.setQualifiers(q)
        // The new qualifiers are delivered to the activity as a configuration change.
        Host.controllers[live.a]!!.configurationChange()
        Host.waitFor { true }
    }
}
