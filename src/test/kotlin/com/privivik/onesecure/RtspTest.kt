package com.privivik.onesecure

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Setting
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class RtspTest {
    private var st: StandIn? = null
    @After fun stop() { st?.stop() }

    /**
     * The stream URLs carry no login; RtspUrl.withLogin adds it, and the remembered choices are
     * looked up by that logged-in URL.
     */
    private fun rtspServer(s: StandIn) = Server("Gate", s.host, 80, s.rtsp["rtsp"]!!, "admin", "secret", false, "rtsp",
        "OneSecure", "rtsp://${s.host}:${s.rtsp["rtsp"]}/live/main", "rtsp://${s.host}:${s.rtsp["rtsp"]}/live/sub")

    @Test fun liveViewFallsBackToTheRawPlayerOverTcpAndRemembersIt() {
        val s = Host.standIn().also { st = it }
        val live = Live.open(rtspServer(s))
        live.playing("Main")
        val url = RtspUrl.withLogin(rtspServer(s).rtspMain, rtspServer(s))
        // After the first play, the URL is marked for the raw player, and not for UDP, since TCP
        // worked.
        assertTrue(RtspPlayer.prefersRaw(url))
        assertFalse(RtspPlayer.prefersUdp(url))
        assertTrue(s.log.any { it.startsWith("rtsp RTSP SETUP") })
        live.key("Sub").performClick()
        live.playing("Sub")
    }

    @Test fun aSecondStartKeepsPlayingWhenTheFirstWorkerEnds() {
        val s = Host.standIn().also { st = it }
        Host.decoder()
        val a = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val v = android.view.SurfaceView(a).also { a.setContentView(it); Host.surface(it) }
        val events = ArrayList<String>()
        // Both starts use the same URL on one player. Exactly two frame events and no failure mean
        // the first worker's end neither stopped nor failed the second start.
        val p = RawRtspPlayer(v, {}, { _, _ -> }, { events += "frame" }, { events += "failed: $it" })
        val url = RtspUrl.withLogin(rtspServer(s).rtspMain, rtspServer(s))
        p.start(url, true)
        Host.waitFor(what = "first picture") { events.isNotEmpty() }
        p.start(url, true)
        Host.waitFor(what = "second start") { events.size > 1 }
        p.stop()
        assertEquals(listOf("frame", "frame"), events)
    }

    @Test fun withTcpRefusedItPlaysOverUdp() {
        // With rtspTcp = false, every TCP SETUP gets 461, so only UDP can carry the stream.
        val s = Host.standIn(Setting(rtspTcp = false)).also { st = it }
        val live = Live.open(rtspServer(s))
        live.playing("Main")
        assertTrue(RtspPlayer.prefersUdp(RtspUrl.withLogin(rtspServer(s).rtspMain, rtspServer(s))))
        // The next start goes straight to the raw player over UDP: one SETUP, no refused TCP one.
        val setups = s.log.count { it.startsWith("rtsp RTSP SETUP") }
        live.key("Main").performClick()
        live.playing("Main")
        assertEquals(setups + 1, s.log.count { it.startsWith("rtsp RTSP SETUP") })
    }
}
