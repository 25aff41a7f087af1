/*
 * Robolectric tests of DevicesActivity. One test covers the camera list and each camera's state
 * for every stored kind. The others cover a camera connection going straight to LiveActivity, a
 * list that arrives after the page was destroyed, and the error row shown for a refused port.
 */
package com.privivik.onesecure

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Setting
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class CamerasTest {
    /**
     * These maps give every recorder kind the same three expected rows, in this order: 4 Porch and
     * 7 Lobby online, and 9 Dock offline.
     */
    private val st: StandIn = Host.standIn(Setting(channels = linkedMapOf(4 to "Porch", 7 to "Lobby"), offline = linkedMapOf(9 to "Dock")))
    @After fun stop() = st.stop()

    /**
     * The stored kind defaults to k. For "hik" the test stores "auto" instead, so the kind line
     * must read "(auto-detected)".
     */
    private fun server(k: String, stored: String = k) = st.server(k, stored)

    /** The camera rows once every check has answered, and the kind line. */
    private fun rows(a: DevicesActivity): List<String> {
        val root = a.window.decorView
        // The wait ends once no text ends with the checking label and no text equals the loading
        // label.
        Host.waitFor(what = "camera checks") {
            val t = Host.texts(root); t.none { it.endsWith(L.t(R.string.checking)) || it == L.t(R.string.loading) }
        }
        // The first text is dropped, and runs of whitespace become one space, so rows compare as
        // single-spaced strings.
        return Host.texts(root).drop(1).map { it.replace(Regex("\\s+"), " ") }
    }

    @Test fun eachKindListsItsCamerasWithTheirState() {
        val want = mapOf(
            "hik" to listOf("Type: Gemini NVR (auto-detected)", "● Porch Online", "● Lobby Online", "● Dock Offline"),
            "hikcam" to listOf("Type: Gemini Camera", "● FCS-3073 Online"),
            "enr" to listOf("Type: NVR-1204/09/16", "● Porch Online", "● Lobby Online", "● Dock Offline"),
            "nvr" to listOf("Type: Hubble Software NVR", "● Porch Online", "● Lobby Online", "● Dock Offline"),
            "onvif" to listOf("Type: ONVIF", "● Porch Online", "● Lobby Online", "● Dock Offline"),
            "rtsp" to listOf("Type: RTSP", "● rtsp Online"))
        for ((k, rows) in want) {
            val a = camerasOf(server(k, if (k == "hik") "auto" else k))
            // Only the first rows.size texts are compared, so anything below them is ignored. k is
            // the failure message, so a failure names the kind.
            assertEquals(k, rows, rows(a).take(rows.size))
        }
    }

    @Test fun aCameraOpensItsLiveViewAtOnce() {
        val a = camerasOf(server("camera"))
        // The rows are read only to wait for the checks; the started activity is what the test
        // asserts.
        rows(a)
        val live = shadowOf(a).nextStartedActivity
        assertEquals(LiveActivity::class.java.name, live.component!!.className)
        assertEquals(st.cameraHost, live.getStringExtra("host"))
    }

    @Test fun aListThatArrivesAfterThePageClosedIsDropped() {
        // The page closes before its list arrives: the late list opens nothing and checks nothing.
        Store.add(org.robolectric.RuntimeEnvironment.getApplication(), server("camera"))
        // The activity is created and destroyed without ever resuming, while its list is still
        // loading.
        val c = org.robolectric.Robolectric.buildActivity(DevicesActivity::class.java).create().destroy()
        val looper = shadowOf(android.os.Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        // The loop waits up to 10 s for work to be posted to the main looper. idle() then runs
        // that work, and the test asserts that nothing was started.
        while (looper.isIdle && System.currentTimeMillis() < end) Thread.sleep(20)
        looper.idle()
        assertEquals(null, shadowOf(c.get()).nextStartedActivity)
    }

    @Test fun anUnreachableServerShowsItsError() {
        // Binding port 0 gives a free port, and use closes it again, so a connection there is
        // refused.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        val a = camerasOf(Server("gone", st.host, closed, 554, "admin", "secret", false, "nvr"))
        val shown = rows(a)
        assertEquals(true, shown.any { it.startsWith("Cannot load the cameras: ConnectException") })
    }
}
