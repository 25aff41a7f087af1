/*
 * Drives the launcher's add and edit dialog through Launcher against a fresh StandIn and checks
 * what Store keeps. Automatic detection must find each device kind and its RTSP port. A failed or
 * cancelled detection must leave nothing stored, and an empty host is refused outright.
 * Hand-chosen kinds, edits and deletes must keep the list order and the active connection. Counts
 * from Store.all are exact because each test starts with no saved connections.
 */
package com.privivik.onesecure

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class ConnectionsTest {
    private val c: Context = RuntimeEnvironment.getApplication()
    private val st: StandIn = Host.standIn()
    @After fun stop() = st.stop()

    /**
     * The plain camera kind answers on its own host address; every other kind shares one.
     */
    private fun hostOf(k: String) = if (k == "camera") st.cameraHost else st.host

    @Test fun autoDetectStoresEachKindAndItsRtspPort() {
        val l = Launcher()
        for (k in listOf("hik", "hikcam", "enr", "nvr", "onvif", "camera")) {
            l.save(hostOf(k), st.http[k]!!, st.rtsp[k]!!)
            // outcome() is empty only when the dialog closed, meaning the entry was saved; the
            // kind is used as the assertion message.
            assertEquals(k, "", l.outcome())
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Found ${Kind.label(k)}"))
            // Store.load returns the connection saved last, so each pass checks the kind just
            // detected.
            val saved = Store.load(c)!!
            assertEquals(k, saved.kind)
            assertEquals(st.rtsp[k], saved.rtspPort)
        }
        assertEquals(6, Store.all(c).size)
    }

    @Test fun detectionFailuresKeepTheDialogOpenAndStoreNothing() {
        val l = Launcher()
        // Each failing case waits for the red status text and compares it to the expected reason,
        // then dismisses the dialog before the next attempt.
        l.save(st.host, st.http["hik"]!!, pass = "wrong")
        assertEquals(L.t(R.string.hik_bad_login), l.outcome())
        l.dialog().dismiss()
        l.save(st.host, st.http["nvr"]!!, pass = "wrong")
        assertEquals(L.t(R.string.bad_login, Kind.label("nvr")), l.outcome())
        l.dialog().dismiss()
        l.save(hostOf("camera"), st.http["camera"]!!, pass = "wrong")
        assertEquals(L.t(R.string.bad_login, Kind.label("camera")), l.outcome())
        l.dialog().dismiss()
        // Binding port 0 and closing the socket gives a port nobody listens on, which must produce
        // the cannot-reach reason.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        l.save(st.host, closed)
        assertEquals(L.t(R.string.cannot_reach, st.host, closed), l.outcome())
        l.dialog().dismiss()
        // Cancelled while a detection that then succeeds is still running.
        l.save(st.host, st.http["hik"]!!)
        // The positive key stays disabled while detection runs; once it is enabled again the
        // cancelled detection has ended, and the zero count below shows its success was not saved.
        val ok = l.dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE)
        l.press(android.app.AlertDialog.BUTTON_NEGATIVE)
        Host.waitFor(what = "detection") { ok.isEnabled }
        // An empty host is refused with a toast, and the dialog stays open.
        l.save("")
        assertEquals(L.t(R.string.enter_host), ShadowToast.getTextOfLatestToast())
        assertTrue(l.dialog().isShowing)
        assertEquals(0, Store.all(c).size)
    }

    @Test fun manualTypesEditAndDeleteKeepTheActiveOne() {
        val l = Launcher()
        l.save(kind = "rtsp", mainUrl = "http://x/1")
        assertEquals(L.t(R.string.rtsp_need_url), ShadowToast.getTextOfLatestToast())
        l.dialog().dismiss()
        l.save(kind = "rtsp", name = "Gate", mainUrl = "rtsp://${st.host}:${st.rtsp["rtsp"]}/live/main",
            subUrl = "rtsp://${st.host}:${st.rtsp["rtsp"]}/live/sub")
        l.save(st.host, st.http["nvr"]!!, kind = "nvr", name = "Office")
        l.save(st.host, 8080, kind = "enr", name = "Shop")
        // Store.all keeps insertion order while Store.load gives the last one added, Shop; the
        // gate's RTSP port comes from its main URL.
        val gate = Store.all(c)[0]
        assertEquals(listOf("rtsp", st.host, st.rtsp["rtsp"], ""), listOf(gate.kind, gate.host, gate.rtspPort, gate.rtspMain.substringAfter("/live/main")))
        assertEquals("Shop", Store.load(c)!!.name)
        // Edit the first in place, then delete it after the confirmation.
        l.save(kind = "rtsp", name = "Gate 2", mainUrl = gate.rtspMain, edit = L.t(R.string.edit_connection))
        assertEquals(listOf("Gate 2", "Office", "Shop"), Store.all(c).map { it.name })
        // Reopening the edit dialog and pressing neutral deletes nothing yet; the positive key of
        // the next dialog removes the entry, and Shop stays current and is marked so on the
        // launcher.
        Host.button(l.root, L.t(R.string.edit_connection)).performClick()
        Host.waitFor { true }
        l.press(android.app.AlertDialog.BUTTON_NEUTRAL)
        assertEquals(3, Store.all(c).size)
        l.press(android.app.AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("Office", "Shop"), Store.all(c).map { it.name })
        assertEquals("Shop", Store.load(c)!!.name)
        assertTrue(Host.texts(l.root).any { it.startsWith("Shop") && it.endsWith("current") })
    }

    /**
     * A single connection written under the "server" preferences shows up as the only list entry,
     * and once it is removed it does not reappear.
     */
    @Test fun theOlderSingleConnectionIsMovedIntoTheListOnce() {
        c.getSharedPreferences("server", 0).edit().putString("host", "10.1.1.1").putInt("httpPort", 81)
            .putString("kind", "hik").commit()
        assertEquals(listOf("10.1.1.1:81:hik"), Store.all(c).map { "${it.host}:${it.httpPort}:${it.kind}" })
        Store.remove(c, 0)
        assertEquals(0, Store.all(c).size)
    }
}
