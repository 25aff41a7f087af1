/*
 * Shows the cameras of the stored server and marks each one online or offline. onCreate fetches
 * the camera list on a plain thread and posts the result to the main thread, which sets kind and
 * tokens before render builds one button per device. render then starts checkAll, which probes
 * every device on a four-thread pool with a test chosen by kind. Each answer is posted back to the
 * main thread, where a round counter discards answers from superseded rounds.
 */
package com.privivik.onesecure

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DevicesActivity : Activity() {

    private lateinit var list: LinearLayout
    private lateinit var kindLabel: TextView
    private val main = Handler(Looper.getMainLooper())
    private var server: Server? = null
    private var kind: String = "nvr"
    private var tokens: Map<Int, String> = emptyMap()
    private var devices: List<Device> = emptyList()
    private val rows = HashMap<Int, Button>()
    /**
     * Round number for status checks; only the main thread changes it, and only results carrying
     * the current value are shown.
     */
    private var checkRun = 0
    private var pool: ExecutorService = Executors.newFixedThreadPool(4)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val s = Store.load(this).also { server = it }
        val col = Ui.page(this, L.t(R.string.cameras))
        // Without a saved server the page shows only a notice: no list, kind label or recheck
        // button is created.
        if (s == null) { col.addView(Ui.label(this, L.t(R.string.no_server))); return }

        col.addView(Ui.label(this, s.name.ifEmpty { s.host }, 15f, false, Ui.MUTED))
        kindLabel = Ui.label(this, "", 13f, false, Ui.MUTED)
        col.addView(kindLabel)
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(list)
        list.addView(Ui.label(this, L.t(R.string.loading), 15f, false, Ui.MUTED))
        col.addView(Ui.space(this, 12))
        col.addView(Ui.button(this, L.t(R.string.recheck), false) { checkAll() })

        // Loading the camera list runs off the main thread; a list that arrives after the page
        // closed is dropped, since the pool is shut down then.
        Thread {
            val c = Cameras.load(s)
            main.post {
                if (isDestroyed) return@post
                kind = c.kind; tokens = c.tokens
                showKind(s, c.shownKind)
                render(c.devices, c.error)
            }
        }.start()
    }

    private fun showKind(s: Server, shown: String) {
        kindLabel.text = L.t(R.string.device_type, Kind.label(shown)) +
            (if (s.kind == "auto") L.t(R.string.auto_detected_suffix) else "")
    }

    private fun render(ds: List<Device>, error: String?) {
        list.removeAllViews()
        rows.clear()
        // devices is replaced before the early returns, so after an error or an empty list
        // checkAll has nothing to probe.
        devices = ds

        if (error != null) {
            list.addView(Ui.label(this, L.t(R.string.server_unreachable_hint, error), 15f, false, Ui.DANGER))
            return
        }
        if (ds.isEmpty()) {
            list.addView(Ui.label(this, L.t(R.string.no_cameras), 15f, false, Ui.MUTED))
            return
        }
        for (d in ds) {
            val b = Ui.button(this, "", false) { open(d) }
            b.isAllCaps = false
            rows[d.id] = b
            list.addView(b)
            setStatus(d, L.t(R.string.checking), Ui.MUTED)
        }
        // A lone camera opens straight away.
        if (ds.size == 1 && kind == "camera") open(ds[0])
        checkAll()
    }

    // Colours the dot and the status text of a camera's row.
    private fun setStatus(d: Device, text: String, color: Int) {
        val b = rows[d.id] ?: return
        // For name "Door" and text "Online" the label is 17 characters long, so the dot spans 0 to
        // 1 and the status spans 11 to 17.
        val label = "●  ${d.name}    $text"
        b.text = SpannableString(label).apply {
            setSpan(ForegroundColorSpan(color), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(color), label.length - text.length, label.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    // Checks run on the pool; results from an older round are dropped.
    private fun checkAll() {
        val s = server ?: return
        // Starting a round bumps the counter, so if a recheck raises it from 1 to 2, answers still
        // arriving from round 1 fail the run == checkRun test and are dropped.
        val run = ++checkRun
        val ok = Color.parseColor("#1E8E3E")
        for (d in devices) {
            setStatus(d, L.t(R.string.checking), Ui.MUTED)
            pool.execute {
                val nvr = Nvr(s)
                // Each kind has its own test. "camera" and "hik" need a non-empty snapshot body.
                // "nvr" accepts an image reply because && binds before ||; otherwise it tries the
                // stream through the device's ONVIF token path or, without a token, live stream 2.
                // "rtsp" needs a RtspProbe.describe reply starting with a 200 status, using the
                // sub URL or the main one when sub is blank. "onvif" needs a token and a stream
                // URI for it. Other kinds try live streams 2 then 1.
                val up = when (kind) {
                    "camera" -> nvr.get(nvr.cameraSnapshotPath(), Nvr.Auth.NONE, binary = true).let { it.ok && it.body.isNotEmpty() }
                    // Try snapshot stream 2 first, then stream 1.
                    "hik" -> nvr.get(Hik.snapshotPath(d.id, 2), auth = Nvr.Auth.DIGEST, binary = true)
                        .let { (it.ok && it.body.isNotEmpty()) || nvr.get(Hik.snapshotPath(d.id, 1), auth = Nvr.Auth.DIGEST, binary = true).let { x -> x.ok && x.body.isNotEmpty() } }
                    "nvr" -> nvr.get(nvr.snapshotPath(d.id, 160, 90), binary = true).let { snap ->
                        snap.ok && snap.headers["content-type"].orEmpty().startsWith("image/") ||
                            AcFormat.streamReachable(s, tokens[d.id]?.let { nvr.onvifStreamPath(d.id, it) }
                                ?: nvr.liveStreamPath(d.id, 2))
                    }
                    "rtsp" -> RtspProbe.describe(RtspUrl.withLogin(s.rtspSub.ifBlank { s.rtspMain }, s))
                        .startsWith("RTSP/1.0 200")
                    "onvif" -> tokens[d.id]?.let { Onvif.streamUri(s, it, false) } != null
                    else -> AcFormat.streamReachable(s, nvr.liveStreamPath(d.id, 2)) ||
                        AcFormat.streamReachable(s, nvr.liveStreamPath(d.id, 1))
                }
                main.post {
                    if (run == checkRun) setStatus(d,
                        if (up) L.t(R.string.online) else L.t(R.string.offline),
                        if (up) ok else Ui.DANGER)
                }
            }
        }
    }

    private fun open(d: Device) = Cameras.open(this, d, kind, tokens[d.id])

    /**
     * shutdownNow drops queued checks and interrupts running ones when the page closes.
     */
    override fun onDestroy() { super.onDestroy(); pool.shutdownNow() }
}
