package com.privivik.onesecure

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The calls no screen of the first commit uses yet: Groups, Hik.describe, RtspUrl.order, DecoderBudget. */
@RunWith(RobolectricTestRunner::class)
class PublicCallsTest {
    private val c = RuntimeEnvironment.getApplication()

    @Test fun groupsAddRenameDeleteAndKeepTenChannels() {
        // Writing an empty list first makes the ten adds start from no groups.
        c.getSharedPreferences("groups", 0).edit().putString("list", "[]").commit()
        // Each add waits 2 ms, so no two groups are made in the same millisecond.
        val groups = (1..10).map { Groups.add(c, "G$it")!!.also { Thread.sleep(2) } }
        // An eleventh group is refused with null.
        assertNull(Groups.add(c, "G11"))
        Groups.rename(c, groups[0].id, "Front")
        Groups.delete(c, groups[1].id)
        Groups.setChannels(c, groups[2].id, (1..12).map { Groups.Channel("conn", it, "Cam $it", "nvr", "") })
        val all = Groups.all(c)
        // After the rename and the delete, nine groups remain in creation order: G1, now named
        // Front, then G3.
        assertEquals(listOf("Front", "G3"), all.take(2).map { it.name })
        assertEquals(9, all.size)
        // Of the twelve channels given, only the first ten are kept, in order.
        assertEquals((1..10).toList(), Groups.get(c, groups[2].id)!!.channels.map { it.id })
    }

    @Test fun groupsComeOnceFromTheOldViewSlots() {
        c.getSharedPreferences("cms", 0).edit()
            .putString("view1", """[{"conn":"a","id":3,"name":"Door","kind":"hik","token":""}]""").putString("name1", "Home")
            .putString("view2", "not json").putString("view4", """[{"conn":"b","id":1,"name":"Gate"}, 5]""").commit()
        // view2 is not JSON and is skipped, the bare 5 in view4 is dropped, and view4, which has
        // no name, gets the custom_n label with its slot number 4.
        assertEquals(listOf("Home" to listOf(3), L.t(R.string.custom_n, 4) to listOf(1)), Groups.all(c).map { it.name to it.channels.map { ch -> ch.id } })
        // A channel stored without a kind is read as nvr.
        assertEquals("nvr", Groups.all(c)[1].channels[0].kind)
        c.getSharedPreferences("cms", 0).edit().putString("view3", """[{"id":9}]""").commit()
        // A slot written after the first read is not imported, so the import runs only once.
        assertEquals(2, Groups.all(c).size)
    }

    @Test fun hikDescribeNamesModelTypeAndFirmware() {
        val st = Host.standIn()
        try {
            assertEquals("DS-7608NI-K2/8P · NVR · V4.30.0", Hik.describe(Nvr(st.server("hik"))))
            assertEquals("", Hik.describe(Nvr(st.server("hik").copy(password = "x"))))
        } finally { st.stop() }
    }

    @Test fun rtspUrlOrderAddsTheLoginAndDropsBlanksAndRepeats() {
        val s = Server("", "h", 80, 554, "ad min", "p@ss", false, "rtsp", rtspMain = "rtsp://h/main", rtspSub = "rtsp://u:v@h/sub")
        // The main URL gets the login percent-encoded (a space as %20, @ as %40), while the sub
        // URL already holds u:v and is kept as it is. With false the sub URL comes first, and a
        // blank sub URL, or one equal to the main URL, is left out.
        assertEquals(listOf("rtsp://u:v@h/sub", "rtsp://ad%20min:p%40ss@h/main"), RtspUrl.order(s, false))
        assertEquals(listOf("rtsp://ad%20min:p%40ss@h/main"), RtspUrl.order(s.copy(rtspSub = " "), true))
        assertEquals(listOf("rtsp://ad%20min:p%40ss@h/main"), RtspUrl.order(s.copy(rtspSub = "rtsp://h/main"), true))
    }

    @Test fun decoderTroubleIsReadFromTheLocalizedTexts() {
        assertTrue(DecoderBudget.isDecoderTrouble(L.t(R.string.decode_failed)))
        assertTrue(DecoderBudget.isDecoderTrouble(L.t(R.string.cannot_decode, "H.265", 3840, 2160)))
        assertTrue(DecoderBudget.isDecoderTrouble("MediaCodec\$CodecException"))
        // An HTTP error text does not count as decoder trouble.
        assertFalse(DecoderBudget.isDecoderTrouble(L.t(R.string.stream_failed_http, 404)))
    }
}
