package com.privivik.onesecure

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Setting
import standin.StandIn
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Hik's search verdict and segment choice, and the SD card's paging. */
@RunWith(RobolectricTestRunner::class)
class RecordingsTest {
    private val zone = TimeZone.getDefault()
    private var st: StandIn? = null
    @After fun stop() { st?.stop(); TimeZone.setDefault(zone) }
    private fun start(s: Setting) = Host.standIn(s).also { st = it }
    private val hour = 3_600_000L
    /**
     * day is taken when the test object is built, before any test sets the zone.
     */
    private val day = TrackParser.dayStart(System.currentTimeMillis() - 48 * hour)
    /**
     * sec drops the milliseconds, for example 5_432 becomes 5_000, because the searched times
     * carry whole seconds.
     */
    private fun sec(ms: Long) = ms / 1000 * 1000

    @Test fun localTimeStampedZIsShiftedBackOnce() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"))
        val now = System.currentTimeMillis()
        val s = start(Setting(recordings = listOf(now - hour..now - 600_000), localZ = true))
        val t = Hik.searchDay(Nvr(s.server("hik")), 1, TrackParser.dayStart(now))!!
        assertEquals(true, Hik.timeIsLocal(s.server("hik")))
        assertEquals(listOf(sec(now - hour)..sec(now - 600_000)), t.records)
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val u = start(Setting(recordings = listOf(day + hour..day + 2 * hour)))
        assertEquals(listOf(day + hour..day + 2 * hour), Hik.searchDay(Nvr(u.server("hik")), 1, day)!!.records)
        assertEquals(false, Hik.timeIsLocal(u.server("hik")))
    }

    @Test fun playbackTakesTheSegmentHoldingTheTimeOrTheNextOne() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val s = start(Setting(recordings = listOf(day + hour..day + 2 * hour, day + 3 * hour..day + 4 * hour)))
        val nvr = Nvr(s.server("hik"))
        val f = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        fun url(from: Long, to: Long) = "rtsp://admin:secret@${s.host}:${s.rtsp["hik"]}/Streaming/tracks/101?starttime=${f.format(Date(from))}&endtime=${f.format(Date(to))}"
        // At 10 min into the first segment, the URL starts at the asked time and ends at the
        // segment's end. At 10 min into the gap, it takes the whole next segment.
        assertEquals(url(day + hour + 600_000, day + 2 * hour), Hik.playbackUrlFor(nvr, 1, day + hour + 600_000))
        assertEquals(url(day + 3 * hour, day + 4 * hour), Hik.playbackUrlFor(nvr, 1, day + 2 * hour + 600_000))
        // handle logs every request, refused ones too, so the count is halved. A result of one
        // means the second playbackUrlFor made no new search.
        assertEquals(1, s.log.count { it.contains("/ISAPI/ContentMgmt/search") && it.startsWith("hik POST") } / 2)
    }

    @Test fun sdCardListPagesThroughItsSerialNumbers() {
        val s = start(Setting(recordings = (1..5L).map { day + it * hour..day + it * hour + 600_000 }))
        val t = SdCard.searchDay(Nvr(s.server("camera")), day)!!
        assertEquals((1..5L).map { day + it * hour..day + it * hour + 600_000 }, t.records)
        assertEquals(listOf(1, 3, 5), s.log.filter { it.contains("QUERYLS") }.map { it.substringAfterLast(',').toInt() })
        // A wrong password makes the search give null.
        assertNull(SdCard.searchDay(Nvr(s.server("camera").copy(password = "x")), day))
    }
}
