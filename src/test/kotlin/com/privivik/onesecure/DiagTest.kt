/*
 * Opens the connection test screen from the launcher for a saved connection of each kind and
 * checks the text report it writes. Each report must contain lines expected for its kind and must
 * never show the password. The report can be copied to the clipboard and shared through a chooser,
 * and with no connection saved the screen shows a single message instead.
 */
package com.privivik.onesecure

import android.content.ClipboardManager
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Setting
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class DiagTest {
    /**
     * The StandIn holds one recording from an hour ago to a minute ago, which the hik report
     * counts among today's recordings on channel 1.
     */
    private val st: StandIn = Host.standIn(Setting(recordings = listOf(System.currentTimeMillis() - 3_600_000..System.currentTimeMillis() - 60_000)))
    @After fun stop() = st.stop()

    /**
     * Saves s if given, presses the connection test key and starts the DiagActivity that was
     * requested; the report is the monospace TextView. A report ends with "== done" only after all
     * its checks, so the wait allows a minute; with no connection the text is returned at once.
     */
    private fun report(s: Server?): Pair<DiagActivity, String> {
        val c = RuntimeEnvironment.getApplication()
        if (s != null) Store.add(c, s)
        val l = Launcher()
        Host.button(l.root, L.t(R.string.connection_test)).performClick()
        val a = started(l.a, DiagActivity::class.java)
        val out = Host.find(a.window.decorView, android.widget.TextView::class.java) { it.typeface == android.graphics.Typeface.MONOSPACE }!!
        if (s != null) Host.waitFor(60_000, "report of ${s.kind}") { out.text.endsWith("== done\n") }
        return a to out.text.toString()
    }

    @Test fun eachKindsReportRunsThroughWithoutThePassword() {
        val want = mapOf(
            "rtsp" to listOf("== main  rtsp://***@", "   DESCRIBE: RTSP/1.0 200 OK", "   TCP: PLAY 200, video received", "   UDP: PLAY 200, video received"),
            "onvif" to listOf("== ONVIF device information: StandIn ONVIF-Cam", "== channels: 3", "== media service: Media2 (ver20)", "== snapshot: bytes "),
            "hik" to listOf("<model>DS-7608NI-K2/8P</model>", "== channel status: #1 online  #2 online  #3 OFFLINE", "== recordings today, channel 1: 1", "methods: OPTIONS"),
            "camera" to listOf("== camera stream1  rtsp://***@", "== camera snapshot\nstatus 200  image/jpeg"),
            "nvr" to listOf("== getDevice (no auth)\nstatus 401", "== parsed devices: 3", "== ONVIF camera on this server: #1  token=Profile_1", "== first frame via server, stream 1: H.264 128x96"),
            "enr" to listOf("<Password>***</Password>", "direct ${st.cameraHost}", "== first frame via server, stream 2: H.264 64x48", "== playback setcurrenttime → HTTP 200,  Play → HTTP 200"))
        for ((k, lines) in want) {
            val (_, text) = report(st.server(k))
            for (l in lines) assertTrue("$k: $l\n$text", text.contains(l))
            // Every StandIn connection uses the password "secret", so its absence means each login
            // in the report was masked.
            assertFalse("$k shows the password", text.contains("secret"))
        }
        // No RTSP SETUP logged during the reports may contain "//trackID".
        assertFalse(st.log.any { it.contains(" RTSP SETUP ") && it.contains("//trackID") })
    }

    @Test fun copyAndShareTheReport() {
        // The clipboard and the text of the send intent inside the chooser must both equal the
        // report exactly.
        val (a, text) = report(st.server("camera"))
        Host.button(a.window.decorView, L.t(R.string.copy_report)).performClick()
        val clip = a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(text, clip.getItemAt(0).text.toString())
        Host.button(a.window.decorView, L.t(R.string.share_report)).performClick()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun withoutAConnectionItSaysSo() {
        // With nothing saved, the whole report is the no-server message.
        assertEquals(L.t(R.string.no_server), report(null).second)
    }
}
