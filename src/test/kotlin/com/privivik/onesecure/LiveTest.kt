/*
 * Opens live views through Live.open against a StandIn and checks what the player shows and sends.
 * It covers the route label for each kind, fallback when a stream fails, snapshot mode, and PTZ
 * commands as they arrive at the StandIn. The HostTraffic and HostSurfaceImage shadows feed the
 * speed meter and the decoded pictures. Waits poll the main looper because streaming and PTZ work
 * on other threads, so assertions follow a waitFor rather than a fixed sleep.
 */
package com.privivik.onesecure

import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(shadows = [HostTraffic::class, HostSurfaceImage::class])
class LiveTest {
    private val st: StandIn = Host.standIn()
    @After fun stop() = st.stop()

    @Test fun eachKindPlaysItsFirstRouteWithClockAndSpeed() {
        // The expected info line for each kind, naming the route its first stream takes.
        val routes = mapOf("hik" to "Live via Gemini NVR · Main", "hikcam" to "Live via Gemini NVR · Main",
            "nvr" to "Live via Hubble Software NVR · ONVIF", "enr" to "Live via NVR-1204/09/16 · Main",
            "onvif" to "Live via ONVIF · Main", "camera" to "Live directly from the camera · Main")
        for ((k, route) in routes) {
            val live = Live.open(st.server(k))
            // For the nvr kind the check is the info line plus an empty status, not a lit Main key
            // as playing() requires.
            if (k == "nvr") Host.waitFor(what = "nvr ONVIF route") { live.info() == route && live.status.isEmpty() }
            else live.playing("Main")
            assertEquals(k, route, live.info())
            if (k == "enr") {
                // The clock must show a year starting with 20 and the speed must read like "↓ …
                // bps · N fps"; switching to Sub must then request streamid=2 from the recorder.
                Host.waitFor(what = "clock and speed") { live.clock.startsWith("20") && live.speed.matches(Regex("↓ .*bps  ·  \\d+ fps")) }
                live.key("Sub").performClick()
                live.playing("Sub")
                assertTrue(st.log.any { it.contains("/Media/Streaming?deviceid=1&streamid=2") })
            }
            live.a.finish()
        }
    }

    @Test fun aFailedRouteGivesWayAndAllFailingShowOffline() {
        // The main URL points at a path the StandIn does not serve, so the player falls back to
        // Sub, notes the automatic switch and disables Main.
        val s = st.server("rtsp").copy(rtspMain = "rtsp://${st.host}:${st.rtsp["rtsp"]}/none")
        val live = Live.open(s)
        live.playing("Sub", 40_000)
        assertTrue(live.info().endsWith(L.t(R.string.auto_switched)))
        assertFalse(live.key("Main").isEnabled)
        // Row 2 of the nvr list fails entirely: the status gives offline plus the HTTP 404 reason,
        // and the info line says it cannot be viewed.
        val yard = Live.open(st.server("nvr"), row = 2)
        Host.waitFor(what = "offline") { yard.status.startsWith(L.t(R.string.offline)) }
        assertEquals("${L.t(R.string.offline)}\n${L.t(R.string.stream_failed_http, 404)}", yard.status)
        assertEquals(L.t(R.string.cannot_view), yard.info())
    }

    @Test fun snapshotModeShowsStillsOrGoesBackToLive() {
        // For these four kinds the snapshot key must put a still in the image view with no status
        // text.
        for (k in listOf("hik", "nvr", "onvif", "camera")) {
            val live = Live.open(st.server(k))
            live.key(L.t(R.string.snapshot)).performClick()
            val image = live.image
            Host.waitFor(what = "$k still") { image.drawable != null && live.status.isEmpty() }
            live.a.finish()
        }
        // The enr kind grabs its still from stream 2 and says so; the rtsp kind has no snapshot,
        // shows a toast and keeps playing Main.
        val enr = Live.open(st.server("enr"))
        enr.key(L.t(R.string.snapshot)).performClick()
        Host.waitFor(what = "enr frame grab") { enr.image.drawable != null && enr.status.isEmpty() }
        assertTrue(st.log.any { it.contains("deviceid=1&streamid=2") })
        assertEquals(L.t(R.string.snapshot_from_stream, Kind.label("enr")), enr.info())
        val rtsp = Live.open(st.server("rtsp"))
        rtsp.key(L.t(R.string.snapshot)).performClick()
        Host.waitFor(what = "toast") { ShadowToast.getTextOfLatestToast() == L.t(R.string.snapshot_unsupported) }
        rtsp.playing("Main")
    }

    @Test fun ptzSendsEachKindsMoveAndStop() {
        val hik = Live.open(st.server("hik"))
        hik.key("PTZ").performClick()
        // At fast speed a move is sent as pan 60, and the release sends pan 0 as the stop.
        hik.key(L.t(R.string.fast)).performClick()
        hold(hik.key("▶"))
        Host.waitFor(what = "hik stop") { st.log.any { it.contains("<pan>0</pan>") } }
        assertTrue(st.log.any { it.startsWith("hik PTZ continuous") && it.contains("<pan>60</pan>") })
        Host.waitFor { hik.info() == "PTZ PANTILTSTOP → HTTP 200" }
        // Quick taps: each stop reaches the recorder after its move.
        repeat(20) { hold(hik.key("▶"), 0) }
        // The earlier hold plus 20 taps make 21 moves and 21 stops, 42 commands in all, and they
        // must alternate move then stop.
        Host.waitFor(what = "hik taps") { st.log.count { it.startsWith("hik PTZ continuous") } == 42 }
        assertEquals("MS".repeat(21), st.log.filter { it.startsWith("hik PTZ continuous") }.joinToString("") { if (it.contains("<pan>0</pan>")) "S" else "M" })
        hik.key("⌂").performClick()
        Host.waitFor(what = "home") { st.log.any { it.startsWith("hik PTZ goto") } }

        val onvif = Live.open(st.server("onvif"))
        // ONVIF zoom in is sent as ContinuousMove with zoom 0.5 and then Stop, both on Profile_1.
        hold(onvif.key(L.t(R.string.zoom_in)))
        Host.waitFor(what = "onvif stop") { st.log.any { it.startsWith("onvif PTZ Stop Profile_1 ") } }
        assertTrue(st.log.any { it.startsWith("onvif PTZ ContinuousMove Profile_1 ") && it.contains("<tt:Zoom x=\"0.5\"/>") })

        val cam = Live.open(st.server("camera"))
        // The camera kind sends TILTUP,5 on press and PANTILTSTOP,5 on release.
        hold(cam.key("▲"))
        Host.waitFor(what = "camera stop") { st.log.contains("camera PTZ PANTILTSTOP,5") }
        assertTrue(st.log.contains("camera PTZ TILTUP,5"))

        // Row 1 of the nvr list is device 2; the wait is for three distinct action requests, one
        // of which must be ZOOMSTOP at speed 5.
        val nvr = Live.open(st.server("nvr"), row = 1)
        hold(nvr.key(L.t(R.string.zoom_out)))
        Host.waitFor(what = "nvr zoom stop") { st.log.filter { it.contains("deviceid=2&action=") }.distinct().size == 3 }
        assertTrue(st.log.any { it.contains("/Media/PTZ/control?deviceid=2&action=ZOOMSTOP&speed=5") })

        // On these rows the PTZ key must end up disabled.
        for ((k, row) in listOf("hik" to 1, "onvif" to 1, "rtsp" to 0)) {
            val none = Live.open(st.server(k), row)
            Host.waitFor(what = "$k PTZ key disabled") { !none.key("PTZ").isEnabled }
        }
    }
}
