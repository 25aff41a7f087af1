/*
 * The host's part for the tests: the device stand-in, waiting on the main looper while the app's
 * threads work, a video decoder as a phone has one, and the surface the window system would give.
 */
package com.privivik.onesecure

import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.ReflectionHelpers
import standin.Setting
import standin.StandIn

object Host {
    /** Runs the main looper until [cond] holds; fails after [ms]. */
    fun waitFor(ms: Long = 20_000, what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Every text shown under [v], in order. */
    fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /** Every view of [type] under [v] that [pred] accepts, in order. */
    fun <T : View> all(v: View, type: Class<T>, pred: (T) -> Boolean = { true }): List<T> = when {
        type.isInstance(v) && pred(type.cast(v)) -> listOf(type.cast(v))
        v is ViewGroup -> (0 until v.childCount).flatMap { all(v.getChildAt(it), type, pred) }
        else -> emptyList()
    }

    fun <T : View> find(v: View, type: Class<T>, pred: (T) -> Boolean = { true }): T? = all(v, type, pred).firstOrNull()

    fun button(v: View, text: String) = find(v, android.widget.Button::class.java) { it.text.toString() == text }
        ?: throw AssertionError("no key $text in ${texts(v)}")

    /** An H.264 decoder that turns each queued frame into one picture. */
    fun decoder() {
        val fmt = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.decoder")
            .setIsEncoder(false).setIsHardwareAccelerated(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(fmt)
                .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                    profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline; level = MediaCodecInfo.CodecProfileLevel.AVCLevel4 }))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()).build())
        // A thread of an earlier test may have read the list before the codec was there.
        ReflectionHelpers.setStaticField(android.media.MediaCodecList::class.java, "sRegularCodecInfos", null)
        ReflectionHelpers.setStaticField(android.media.MediaCodecList::class.java, "sAllCodecInfos", null)
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(2_000_000, 64,
            object : ShadowMediaCodec.CodecConfig.Codec {
                @Volatile var out: Surface? = null
                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: android.media.MediaCrypto?, flags: Int) { out = surface }
                // Each frame becomes one picture on the output surface.
                override fun process(input: java.nio.ByteBuffer, output: java.nio.ByteBuffer) {
                    input.position(input.limit()); output.put(1)
                    out?.let { s -> runCatching { s.unlockCanvasAndPost(s.lockCanvas(null)) } }
                }
            }))
    }

    /** Gives [v] a live surface, as the window system does when it is shown. */
    fun surface(v: SurfaceView) {
        val real = Surface(SurfaceTexture(1))
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            override fun getSurface() = real
            override fun getSurfaceFrame() = android.graphics.Rect(0, 0, 640, 360)
        }
        val shadow = shadowOf(v)
        val old = shadow.fakeSurfaceHolder
        ReflectionHelpers.setField(shadow, "fakeSurfaceHolder", holder)
        old.callbacks.forEach { holder.addCallback(it); it.surfaceCreated(holder) }
    }

    fun standIn(s: Setting = Setting()) = StandIn(s).start()

    /** The lifecycle of each activity that [started] started. */
    val controllers = HashMap<android.app.Activity, org.robolectric.android.controller.ActivityController<*>>()
}

/** The launcher screen and its add/edit dialog, driven as a user would. */
class Launcher {
    val a: MainActivity = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val root: View get() = a.window.decorView

    fun dialog() = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog

    /** Presses a key of the newest dialog. */
    fun press(which: Int) {
        dialog().getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the add dialog (or the edit dialog of [edit]), fills it and presses the positive key. */
    fun save(host: String = "", http: Int = 80, rtsp: Int = 554, user: String = "admin", pass: String = "secret",
             kind: String? = null, mainUrl: String = "", subUrl: String = "", name: String = "", edit: String? = null) {
        Host.button(root, edit ?: "Add connection").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val d = dialog(); val v = d.window!!.decorView
        val e = Host.all(v, android.widget.EditText::class.java)
        if (kind != null) {
            Host.find(v, android.widget.CheckBox::class.java) { it.text == "Choose the type by hand" }!!.isChecked = true
            Host.find(v, android.widget.RadioButton::class.java) { it.text == Kind.label(kind) }!!.performClick()
        }
        listOf(name, host, http.toString(), rtsp.toString(), mainUrl, subUrl, user, pass).forEachIndexed { i, t -> e[i].setText(t) }
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for the dialog to close (saved) or to show a reason; returns the dialog's status text. */
    fun outcome(): String {
        val d = dialog()
        val form = Host.find(d.window!!.decorView, android.widget.ScrollView::class.java) {
            Host.find(it, android.widget.EditText::class.java) != null }!!.getChildAt(0) as ViewGroup
        val status = form.getChildAt(0) as TextView
        Host.waitFor(what = "detection") { !d.isShowing || status.currentTextColor == Ui.DANGER }
        return if (d.isShowing) status.text.toString() else ""
    }
}

/** Starts the activity that [from] asked for last, as the system would. */
fun <T : android.app.Activity> started(from: android.app.Activity, type: Class<T>): T {
    val i = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing was started")
    if (i.component?.className != type.name) throw AssertionError("started ${i.component} instead of $type")
    val c = org.robolectric.Robolectric.buildActivity(type, i).setup()
    return c.get().also { Host.controllers[it] = c }
}

/** Saves [s] and opens its cameras from the launcher. */
fun camerasOf(s: Server): DevicesActivity {
    Store.add(org.robolectric.RuntimeEnvironment.getApplication(), s)
    val l = Launcher()
    Host.find(l.root, android.widget.Button::class.java) { it.text.startsWith(s.name + "  ·") }!!.performClick()
    return started(l.a, DevicesActivity::class.java)
}

/** A live view opened from the camera list of [s] (row [row]), with a decoder and its surface. */
class Live(val a: LiveActivity) {
    val root: View get() = a.window.decorView
    val surface = Host.find(a.window.decorView, SurfaceView::class.java)!!
    init { Host.surface(surface) }
    private val frame = surface.parent as ViewGroup
    /** The text over the video, the clock in its corner, the speed meter, and the info line under the keys. */
    val image = frame.getChildAt(1) as android.widget.ImageView
    val status: String get() = (frame.getChildAt(2) as TextView).text.toString()
    val clock: String get() = (frame.getChildAt(3) as TextView).text.toString()
    val speed: String get() = (frame.getChildAt(5) as TextView).text.toString()
    fun key(text: String) = Host.button(root, text)
    fun lit(text: String) = key(text).backgroundTintList!!.defaultColor == android.graphics.Color.parseColor("#1F5C99")
    fun info() = Host.texts(a.findViewById<View>(android.R.id.content)!!).last()
    /** Waits until a picture is on the screen through the stream [key]. */
    fun playing(key: String, ms: Long = 25_000) = Host.waitFor(ms, "$key playing (${Host.texts(root)})") { lit(key) && status.isEmpty() }

    companion object {
        fun open(s: Server, row: Int = 0): Live {
            Host.decoder()
            val list = camerasOf(s)
            val root = list.window.decorView
            Host.waitFor(what = "camera list") { Host.texts(root).any { it.startsWith("●") } }
            val rows = Host.all(root, android.widget.Button::class.java) { it.text.startsWith("●") }
            if (s.kind != "camera") rows[row].performClick()
            return Live(started(list, LiveActivity::class.java))
        }
    }
}

/** A connection of kind [k] to the stand-in, stored as [stored]. */
fun StandIn.server(k: String, stored: String = k) = Server(k, if (k == "camera") cameraHost else host,
    http[k] ?: 1, rtsp[k]!!, "admin", "secret", false, stored,
    rtspMain = if (k == "rtsp") "rtsp://$host:${rtsp[k]}/live/main" else "",
    rtspSub = if (k == "rtsp") "rtsp://$host:${rtsp[k]}/live/sub" else "")

/** Presses and, after [holdMs], releases [v], as a finger does. */
fun hold(v: View, holdMs: Long = 300) {
    v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1f, 1f, 0))
    Thread.sleep(holdMs)
    v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, holdMs, android.view.MotionEvent.ACTION_UP, 1f, 1f, 0))
}

/** The phone's count of received bytes: here, what this machine's loopback has received. */
@org.robolectric.annotation.Implements(android.net.TrafficStats::class)
class HostTraffic {
    companion object {
        @JvmStatic @org.robolectric.annotation.Implementation
        fun getUidRxBytes(uid: Int): Long = java.io.File("/proc/net/dev").readLines()
            .first { it.trim().startsWith("lo:") }.substringAfter(':').trim().split(Regex("\\s+"))[0].toLong()
    }
}

/** A decoded picture in an ImageReader, as YUV planes. */
@org.robolectric.annotation.Implements(className = "android.media.ImageReader\$SurfaceImage")
class HostSurfaceImage : org.robolectric.shadows.ShadowImageReader.ShadowSurfaceImage() {
    @org.robolectric.annotation.RealObject lateinit var image: android.media.Image

    @org.robolectric.annotation.Implementation
    fun getPlanes(): Array<android.media.Image.Plane> = arrayOf(1, 2, 2).map { div ->
        val w = image.width / div; val h = image.height / div
        object : android.media.Image.Plane() {
            private val data = java.nio.ByteBuffer.wrap(ByteArray(w * h) { 100 })
            override fun getRowStride() = w
            override fun getPixelStride() = 1
            override fun getBuffer() = data
        }
    }.toTypedArray()
}
