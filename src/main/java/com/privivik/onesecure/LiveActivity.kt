/*
 * Shows one camera's live video or a polled still image inside a 16:9 box, with photo and record
 * keys, a Main/Sub stream picker, a playback link and a hold-to-move PTZ pad. onCreate only builds
 * the page from intent extras; onStart calls switchTo with the current mode, which stops
 * everything and then either walks an ordered route list through tryLive or starts a snapshotLoop
 * thread. Each live attempt takes a fresh liveToken and each snapshot run a fresh snapshotRun, so
 * callbacks and threads from older attempts compare the counter and drop out. Failed routes clear
 * streamOk so later starts skip that stream, and paintStreams colours the keys from streamOk and
 * playingStream. Background threads change views only through posts to the main looper.
 */
package com.privivik.onesecure

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class LiveActivity : Activity() {
    /**
     * Every network thread and player callback hands view work to this handler, so all view
     * updates run on the main thread in the order they were posted.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set only when a server is found; onStart, the speed meter and the other lifecycle code check
     * isInitialized so the notice-only page never touches it.
     */
    private lateinit var nvr: Nvr
    /**
     * Built only when the intent carries a non-empty host; while null there are no direct camera
     * routes, and camera snapshots and camera PTZ fall through to other branches.
     */
    private var cam: Nvr? = null
    /**
     * Optional ONVIF token from the intent: it adds the recorder's ONVIF route, picks ONVIF PTZ,
     * and for kind "onvif" supplies the stream and snapshot lookups.
     */
    private var token: String? = null
    /**
     * Chooses the route list, the snapshot source and the PTZ call; the values the code tests are
     * "nvr", "hik", "rtsp", "onvif", "enr" and "camera".
     */
    private var kind = "nvr"
    private var deviceId = 1
    /**
     * The stream the user asked for, 1 Main or 2 Sub; liveRoutes tries it first and the other
     * stream after it.
     */
    private var streamId = 1

    private lateinit var surface: SurfaceView
    private lateinit var image: ImageView
    private lateinit var status: TextView
    private lateinit var info: TextView
    private lateinit var clock: TextView
    private lateinit var frame: FrameLayout
    private lateinit var fs: FullScreen
    private lateinit var speed: SpeedMeter
    private lateinit var capture: Capture
    /**
     * At most one player runs at a time: every route sets either rtsp or ac, and stopAll stops and
     * nulls both.
     */
    private var rtsp: RtspPlayer? = null
    private var ac: AcStreamPlayer? = null
    /**
     * Set by the surface callback; a start that arrives before the surface exists waits in
     * pending, and a later whenSurface call replaces any start already waiting.
     */
    private var surfaceReady = false
    private var pending: (() -> Unit)? = null

    /**
     * Volatile because the snapshot thread reads it while the main thread increments it; any
     * increment ends the running loop at its next check.
     */
    @Volatile
    private var snapshotRun = 0

    // Counts every playback start: when auto-fallback kicks in, an async error from an
    // abandoned stream must not be allowed to stop the new one.
    private var liveToken = 0

    /**
     * Either "live" or "snapshot"; onStart restarts whichever mode was last chosen.
     */
    private var mode = "live"
    private var playbackMinutes = 15
    /**
     * The slow and fast keys keep it in 1..10, and it is sent with every PTZ command.
     */
    private var ptzSpeed = 5  // PTZ speed, 1 to 10
    /**
     * Sends the PTZ commands one after another on one thread, so a stop never overtakes its move;
     * the thread ends when idle.
     */
    private val ptzQueue = ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, LinkedBlockingQueue())
    /**
     * Formats the seconds the AC player reports into the clock overlay; used only inside
     * main-thread posts.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    // Stream keys and the stream currently playing.
    private var mainKey: Button? = null
    private var subKey: Button? = null
    /**
     * Which key is lit; reset to 0 at the start of each attempt and set by nowPlaying once the
     * player reports a video size. streamOk below keeps a spare slot at index 0 so it can be
     * indexed directly by stream number.
     */
    private var playingStream = 0          // 0 none, 1 Main, 2 Sub
    // Per-stream reachability, indexed by stream number (1 Main, 2 Sub).
    private val streamOk = booleanArrayOf(true, true, true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no server, onCreate returns early, so nvr, frame, fs, speed and capture stay
        // uninitialised; the isInitialized checks elsewhere depend on this.
        val server = Store.forIntent(this, intent)
        // Without a server the page is still built, showing only a notice.
        deviceId = intent.getIntExtra("id", 1)
        kind = intent.getStringExtra("kind") ?: "nvr"
        val name = intent.getStringExtra("name") ?: "Camera $deviceId"
        val col = Ui.page(this, name)
        if (server == null) {
            col.addView(Ui.label(this, L.t(R.string.no_server)))
            return
        }
        nvr = Nvr(server)
        token = intent.getStringExtra("token")
        // A direct camera address, used for direct RTSP, snapshots and PTZ.
        val camHost = intent.getStringExtra("host") ?: ""
        if (camHost.isNotEmpty()) {
            // Ports default to 80 for HTTP and 554 for RTSP, and a missing user or password
            // becomes an empty string.
            cam = Nvr(
                Server(
                    name, camHost, intent.getIntExtra("httpPort", 80),
                    intent.getIntExtra("rtspPort", 554),
                    intent.getStringExtra("user") ?: "", intent.getStringExtra("password") ?: "", false
                )
            )
        }
        col.addView(Ui.label(this, L.t(R.string.camera_n, Kind.label(kind), deviceId), 13f, false, Ui.MUTED))

        // In-app surface, not an external player. Fullscreen covers just this box.
        frame = FrameLayout(this)
        frame.setBackgroundColor(Color.BLACK)
        val w = resources.displayMetrics.widthPixels - Ui.dp(this, 40)
        // Height is the width times 9/16 in integer pixels; for example a 1080 px screen with 40
        // dp at density 2.75 leaves 970 px, giving a 545 px tall box.
        frame.setLayoutParams(LinearLayout.LayoutParams(-1, w * 9 / 16))
        surface = SurfaceView(this)
        // Players draw into this surface, so its life decides when a start may run and when
        // everything must stop.
        surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                surfaceReady = true
                // pending is cleared before it runs, so a start that calls whenSurface again
                // cannot be run twice.
                val p = pending
                pending = null
                p?.invoke()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // The players render into the destroyed surface, so they are stopped here as well
                // as in onStop.
                surfaceReady = false; stopAll()
            }
        })
        frame.addView(surface, FrameLayout.LayoutParams(-1, -1))
        // Sits above the surface and is shown only in snapshot mode; showVideo and switchTo swap
        // which of the two is visible.
        image = ImageView(this)
        image.setScaleType(ImageView.ScaleType.FIT_CENTER)
        image.setBackgroundColor(Color.BLACK)
        image.visibility = View.GONE
        frame.addView(image, FrameLayout.LayoutParams(-1, -1))
        // Centred over the video for connecting, offline and snapshot error text; a shown frame
        // clears it.
        status = Ui.label(this, "", 14f, false, Color.WHITE)
        status.gravity = Gravity.CENTER
        val sp = Ui.dp(this, 12)
        status.setPadding(sp, sp, sp, sp)
        frame.addView(
            status,
            FrameLayout.LayoutParams(-1, -2, Gravity.CENTER)
        )
        clock = Ui.label(this, "", 12f, false, Color.WHITE)
        // Half-transparent black behind the timestamp that AC players report, so it stays readable
        // over bright video.
        clock.setBackgroundColor(Color.parseColor("#80000000"))
        clock.setPadding(sp / 2, sp / 4, sp / 2, sp / 4)
        frame.addView(
            clock,
            FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START)
        )
        col.addView(frame)
        // Fullscreen receives both the surface and the still image so either mode can be enlarged;
        // the back key leaves it first.
        fs = FullScreen(this, col, frame, listOf(surface, image))
        // The meter reads frame counts only from an AC player; while an RTSP player runs, or on
        // the no-server page, the lambda yields null.
        speed = SpeedMeter(frame).also { meter ->
            meter.frames = { if (::nvr.isInitialized) currentAc()?.frames else null }
        }
        col.addView(Ui.label(this, L.t(R.string.tap_fullscreen), 12f, false, Ui.MUTED))

        capture = Capture(this, frame, surface, image, name, "OneSecure").apply {
            // Recording is allowed only when no RTSP player is set, since frames reach Capture
            // only through capture.attach on an AC player.
            canRecord = { rtsp == null /* recording works on the AC player's frames */ }
        }
        val cr = row()
        cr.addView(part(Ui.button(this, L.t(R.string.take_photo), false) { capture.photo() }))
        val recBtn = Ui.button(this, L.t(R.string.record), false) { capture.toggleRecord() }
        capture.recordButton = recBtn
        cr.addView(part(recBtn))
        col.addView(cr)

        // Stream picker: Main and Sub.
        val r2 = row()
        // Each key sets streamId and restarts live, so liveRoutes puts the chosen stream first
        // even if a route had played the other one.
        mainKey = Ui.button(this, L.t(R.string.main_stream), false) { streamId = 1; switchTo("live") }
        subKey = Ui.button(this, L.t(R.string.sub_stream), false) { streamId = 2; switchTo("live") }
        r2.addView(part(mainKey!!)); r2.addView(part(subKey!!))
        r2.addView(part(Ui.button(this, L.t(R.string.live), false) { switchTo("live") }))
        r2.addView(part(Ui.button(this, L.t(R.string.snapshot), false) { switchTo("snapshot") }))
        col.addView(r2)
        // A camera with no sub-stream configured has nothing to probe: grey the key from the start.
        if (kind == "rtsp" && nvr.server.rtspSub.isBlank()) streamOk[2] = false
        // When the ONVIF main and sub tokens are equal, Sub is the same stream, so it is greyed
        // and skipped from the start.
        if (kind == "onvif") token?.let { t -> if (Onvif.mainToken(t) == Onvif.subToken(t)) streamOk[2] = false }
        paintStreams()


        col.addView(Ui.space(this, 16))

        // Playback and PTZ.
        val r3 = row()
        // ONVIF and standalone RTSP sources have no playback.
        if (kind != "onvif" && kind != "rtsp") r3.addView(
            part(
                Ui.button(this, L.t(R.string.playback_timeline)
                ) {
                    // The recorder connection id is passed through, with -1 when the intent had
                    // none.
                    startActivity(
                        Intent(this, PlaybackActivity::class.java)
                            .putExtra("id", deviceId).putExtra("name", name)
                            .putExtra("kind", kind).putExtra("conn", intent.getIntExtra("conn", -1))
                    )
                })
        )
        // PTZ panel, hidden until opened; the key is disabled once the device reports no PTZ.
        val ptzPanel = LinearLayout(this); ptzPanel.orientation = LinearLayout.VERTICAL; ptzPanel.visibility = View.GONE// built below
        val ptzBtn = Ui.button(this, L.t(R.string.ptz_open), false) {
            ptzPanel.visibility = if (ptzPanel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        r3.addView(part(ptzBtn))
        col.addView(r3)
        col.addView(ptzPanel)

        // A bare RTSP stream has no PTZ API at all, so don't raise a button that can only fail.
        if (kind == "rtsp")
            Ui.paint(ptzBtn, Ui.KeyState.DISABLED)

        // The PTZ probe can go to the network, so it runs off the main thread; only the result is
        // posted back.
        Thread {
            // Kinds without a PTZ probe stay as built.
            val has: Boolean? = when (kind) {
                "hik" -> Hik.hasPtz(nvr, deviceId, true)
                "rtsp" -> false // bare RTSP exposes no PTZ API at all
                "onvif" -> token?.let { Onvif.hasPtz(it) }
                else -> null
            }
            main.post {
                // Only a definite false disables the key and hides the panel; null (no probe) or
                // true leaves both as built.
                if (has == false) {
                    Ui.paint(ptzBtn, Ui.KeyState.DISABLED)
                    ptzPanel.visibility = View.GONE
                }
            }
        }.start()


        ptzPanel.addView(Ui.label(this, L.t(R.string.ptz_title), 14f, true))
        // Direction keys move while held; home, below, is a single tap because it needs no stop.
        val pt1 = row(); pt1.addView(part(hold("↖", "MOVEUPLEFT")))
        pt1.addView(part(hold("▲", "TILTUP"))); pt1.addView(part(hold("↗", "MOVEUPRIGHT")))
        ptzPanel.addView(pt1)
        val pt2 = row(); pt2.addView(part(hold("◀", "PANLEFT")))
        pt2.addView(part(Ui.button(this, "⌂") { ptz("PANTILTHOME") }))
        pt2.addView(part(hold("▶", "PANRIGHT")))
        ptzPanel.addView(pt2)
        val pt3 = row(); pt3.addView(part(hold("↙", "MOVEDOWNLEFT")))
        pt3.addView(part(hold("▼", "TILTDOWN"))); pt3.addView(part(hold("↘", "MOVEDOWNRIGHT")))
        ptzPanel.addView(pt3)
        val pt4 = row(); pt4.addView(part(hold(L.t(R.string.zoom_in), "ZOOMIN")))
        pt4.addView(part(hold(L.t(R.string.zoom_out), "ZOOMOUT")))
        ptzPanel.addView(pt4)
        // PTZ speed, 1 to 10.
        val pt5 = row()
        val speedLabel = Ui.label(this, L.t(R.string.speed_n, ptzSpeed), 14f, false, Ui.MUTED)
        pt5.addView(part(Ui.button(this, L.t(R.string.slow), false) {
            // Clamped at the low end: at speed 1 another press keeps 1, and the label is redrawn
            // either way.
            ptzSpeed = (ptzSpeed - 1).coerceAtLeast(1); speedLabel.text = L.t(R.string.speed_n, ptzSpeed)
        }))
        speedLabel.gravity = Gravity.CENTER
        pt5.addView(part(speedLabel))
        pt5.addView(part(Ui.button(this, L.t(R.string.fast), false) {
            // Clamped at 10: at 10 another press keeps 10.
            ptzSpeed = (ptzSpeed + 1).coerceAtMost(10); speedLabel.text = L.t(R.string.speed_n, ptzSpeed)
        }))
        ptzPanel.addView(pt5)

        col.addView(Ui.space(this, 12))
        // Carries route and PTZ results, and the failure note once every route is used up.
        info = Ui.label(this, "", 12f, false, Ui.MUTED)
        // Selectable so the error text can be copied.
        info.setTextIsSelectable(true)
        col.addView(info)

    }

    private fun row(): LinearLayout {
        val l = LinearLayout(this); l.orientation = LinearLayout.HORIZONTAL; return l
    }

    /**
     * Zero width with weight 1 gives every view in a row an equal share, with 8 dp above and 4 dp
     * at each side.
     */
    private fun part(v: View): View = v.apply {
        layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply {
            topMargin = Ui.dp(this@LiveActivity, 8)
            marginStart = Ui.dp(this@LiveActivity, 4)
            marginEnd = Ui.dp(this@LiveActivity, 4)
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every return to the screen because onStop tore the players down; the guard keeps
        // the no-server page idle.
        if (::nvr.isInitialized) switchTo(
            mode
        )
    }

    // FPS meter runs only while visible.
    override fun onResume() {
        super.onResume(); if (::speed.isInitialized) speed.start()
    }

    override fun onPause() {
        super.onPause(); if (::speed.isInitialized) speed.stop()
    }

    // Leaving the screen ends recording and all streams.
    override fun onStop() {
        super.onStop()
        // Recording is stopped first, then every player and the snapshot loop.
        if (::capture.isInitialized) capture.stopRecord()
        stopAll()
    }

    @Deprecated("Back before Android 13")
    override fun onBackPressed() {
        // Back first leaves fullscreen; only a second press closes the screen.
        if (::fs.isInitialized && fs.on) fs.exit() else super.onBackPressed()
    }

    // MARK: lifecycle / shared helpers

    private fun stopAll() {
        // Incrementing snapshotRun ends any snapshot loop; liveToken is left alone here because
        // tryLive increments it for each attempt.
        snapshotRun++; rtsp?.stop(); rtsp = null; ac?.stop(); ac = null
    }

    // Every video thread posts UI through this onto the main thread.
    private fun ui(f: () -> Unit): Boolean = main.post(f)

    private fun showVideo() {
        image.visibility = View.GONE; surface.visibility = View.VISIBLE
    }

    /**
     * Runs the start now if the surface exists, otherwise keeps it for surfaceCreated, replacing
     * any start already waiting.
     */
    private fun whenSurface(f: () -> Unit) {
        if (surfaceReady) f() else pending = f
    }

    // MARK: source switching

    private fun switchTo(m: String) {
        // Old players and loops are ended before the new mode starts so two sources never draw at
        // once.
        stopAll()
        mode = m; clock.text = ""
        if (m == "live") {
            showVideo()
            whenSurface {
                // Skip streams already known to fail; if none remain, try them all.
                val all = liveRoutes()
                // Stream-0 routes are always kept. For example, kind "hik" with Sub chosen and Sub
                // already failed gives all = [hik 2, hik 1] and known = [hik 1]; if both streams
                // have failed, known is empty and the whole list is tried again.
                val known = all.filterTo(ArrayList()) { it.second == 0 || streamOk[it.second] }
                tryLive(known.ifEmpty { all }, 0, "")
            }
        } else if (m == "snapshot") {
            surface.visibility = View.GONE
            image.visibility = View.VISIBLE
            status.text = L.t(R.string.loading_snapshot)
            info.text =
                if (kind == "camera") L.t(R.string.snapshot_camera)
                else if (kind == "enr") L.t(R.string.snapshot_from_stream, Kind.label("enr"))
                else L.t(R.string.snapshot_via, if (kind == "hik") Kind.label("hik") else Kind.label(kind))
            // stopAll already incremented it once; this value is captured so the new loop owns the
            // current run.
            snapshotRun++
            val run = snapshotRun
            Thread { snapshotLoop(run) }.start()
        }
    }

    // Ordered live routes as (source, stream) pairs; stream 0 is not tied to Main or Sub.
    private fun liveRoutes(): List<Pair<String, Int>> {
        val other = if (streamId == 1) 2 else 1
        val routes = mutableListOf<Pair<String, Int>>()
        // A "hik" source plays over RTSP only, with two routes: chosen stream, then the other.
        if (kind == "hik") {
            // The chosen stream first, then the other one.
            routes += "hik" to streamId; routes += "hik" to other
        } else if (kind == "rtsp") {
            // Play the configured stream first, then the other; two addresses, no more.
            routes += "url" to (if (streamId == 1) 1 else 2); routes += "url" to (if (streamId == 1) 2 else 1)
        } else if (kind == "onvif") {
            // Start on Sub when Main exceeds the decoder budget.
            val order = if (streamId == 1 && token?.let { Onvif.mainPixels(it) > DecoderBudget.capacity.pixels } == true)
                // For example, Main chosen with more pixels than the decoder budget gives [ox 2,
                // ox 1]; otherwise the chosen stream comes first.
                listOf(2, 1) else listOf(streamId, other)
            order.forEach { routes += "ox" to it }
        } else {
            // Recorder routes first, then the direct camera if one was given.
            if (kind != "camera") {
                // For example, kind "nvr" with a token, Main chosen and a direct camera gives
                // [onvif 0, server 1, server 2, camera 1, camera 2]; kind "camera" without a host
                // gives an empty list, which tryLive reports as offline at once.
                token?.let { routes += "onvif" to 0 }; routes += "server" to streamId; routes += "server" to other
            }
            if (cam != null) {
                routes += "camera" to streamId; routes += "camera" to other
            }
        }
        return routes
    }

    // MARK: stream keys

    // Colour every key from what is known about it: failed is disabled, playing is on.
    private fun paintStreams() {
        // A missing key is skipped; a failed stream stays disabled even if it is also the playing
        // one.
        listOf(1 to mainKey, 2 to subKey).forEach { (n, b) ->
            b ?: return@forEach
            Ui.paint(
                b,
                when {
                    !streamOk[n] -> Ui.KeyState.DISABLED
                    playingStream == n -> Ui.KeyState.ON
                    else -> Ui.KeyState.OFF
                }
            )
        }
    }

    // A stream came up; reflect it in the picker. Repainting is cheap but only do it on change.
    private fun nowPlaying(stream: Int) {
        if (playingStream != stream) {
            playingStream = stream; paintStreams()
        }
    }

    // It didn't. Record it so later Live does not offer it, and clear its lit key.
    private fun streamFailed(stream: Int) {
        // Only streams 1 and 2 are recorded; a stream-0 route failure changes no key state.
        if (stream in 1..2) streamOk[stream] = false
        if (playingStream == stream) playingStream = 0
        paintStreams()
    }

    // Try the next route only while the attempt is current and routes remain. The error is shown once all fail.
    private fun tryLive(routes: List<Pair<String, Int>>, i: Int, why: String) {
        // Every call increments the counter, including the final all-failed one, so a late
        // callback from the last route finds a newer value and is ignored.
        val attempt = ++liveToken
        if (i >= routes.size) {
            // The last failure reason goes on a second line under the offline text when there is
            // one.
            status.text = L.t(R.string.offline) + if (why.isEmpty()) "" else "\n$why"
            info.text = L.t(R.string.cannot_view)
            return
        }
        val (way, stream) = routes[i]
        val streamName = if (stream == 1) L.t(R.string.main_stream) else L.t(R.string.sub_stream)
        // Any route after the first is marked as an automatic switch in the info line.
        val note = if (i > 0) L.t(R.string.auto_switched) else ""
        status.text = L.t(R.string.connecting)
        playingStream = 0; paintStreams() // nothing is playing yet, and the last attempt's lit key is stale
        // This route failed: mark it and move on, unless a newer attempt has started.
        val next: (String) -> Unit = { why ->
            main.post { if (attempt == liveToken) { streamFailed(stream); stopAll(); tryLive(routes, i + 1, why) } }
        }
        when (way) {
            "server" -> {
                info.text = L.t(R.string.live_via, Kind.label(kind), streamName + note)
                startAc(nvr.liveStreamPath(deviceId, stream), false, next, stream)
            }

            "ox" -> {
                info.text = L.t(R.string.live_via, Kind.label("onvif"), streamName + note)
                // With no token the route is skipped; next posts, so the next route starts on a
                // later turn of the main loop.
                val t = token ?: return next("")
                // The stream address lookup goes to the network, so it runs on its own thread and
                // posts the result back.
                Thread {
                    val rtspUrl = Onvif.streamUri(nvr.server, t, stream == 1)
                    main.post {
                        // A user switch or an earlier failure may have started a newer attempt
                        // while the lookup ran; that result is dropped.
                        if (attempt != liveToken) return@post
                        if (rtspUrl == null) next(L.t(R.string.offline))
                        else {
                            // Status text goes to the overlay, the first video size fits the box
                            // and lights the key, and a failure moves on to the next route.
                            rtsp = RtspPlayer(this, surface, { status.text = it }, { w, h ->
                                fit(w, h); nowPlaying(stream)
                            }, next)
                            rtsp!!.start(rtspUrl)
                        }
                    }
                }.start()
            }

            "hik" -> {
                info.text = L.t(R.string.live_via, Kind.label("hik"), streamName + note)
                rtsp = RtspPlayer(
                    this,
                    surface,
                    { status.text = it },
                    { w, h -> fit(w, h); nowPlaying(stream) },
                    next
                )
                rtsp!!.start(Hik.liveUrl(nvr.server, deviceId, stream))
            }

            "url" -> {
                // The configured main URL, or the sub URL falling back to main when blank.
                val server = nvr.server
                // When the sub URL is blank both routes play the main URL, although onCreate has
                // already greyed Sub for that case.
                val url = if (stream == 1) server.rtspMain
                else server.rtspSub.ifBlank { server.rtspMain }
                val u = RtspUrl.withLogin(url, server)
                info.text = L.t(R.string.live_via, "RTSP", streamName + note)

                rtsp = RtspPlayer(
                    this,
                    surface,
                    { status.text = it },
                    { w, h -> fit(w, h); nowPlaying(stream) },
                    next
                )
                rtsp!!.start(u)
            }

            "onvif" -> {
                // The recorder's ONVIF stream path.
                info.text = L.t(R.string.live_via, Kind.label(kind), "ONVIF")

                // This route is added only when token is non-null, so the empty fallback is not
                // reached from liveRoutes.
                startAc(nvr.onvifStreamPath(deviceId, token ?: ""), false, next, stream)
            }

            else -> {
                // Direct RTSP to the camera.
                val c = cam ?: return next("")
                // Direct camera routes come after the recorder routes, so this text usually also
                // carries the automatic-switch note.
                info.text = L.t(R.string.live_direct, streamName + note)
                rtsp = RtspPlayer(
                    this,
                    surface,
                    { status.text = it },
                    { w, h -> fit(w, h); nowPlaying(stream) },
                    next
                )
                rtsp!!.start(c.cameraRtspUrl(stream, true))
            }
        }
    }

    private fun startAc(
        path: String, playback: Boolean, onFail: ((String) -> Unit)? = null, stream: Int = 0
    ) {
        // The AC player calls back from its own threads, so each callback is wrapped in ui; a
        // stream-0 route lights no key.
        ac = AcStreamPlayer(nvr.server, path, surface.holder.surface,
            { ui { status.text = it } },
            { w, h -> ui { fit(w, h); if (stream > 0) nowPlaying(stream) } },
            { sec ->
                ui { clock.text = (if (playback) L.t(R.string.playback) + " " else "") + timeFormat.format(Date(sec * 1000)) }
            },
            onFail = onFail
        )
        // Attached before start so photo and record can use this player's frames from the first
        // frame on.
        if (::capture.isInitialized) ac?.let { capture.attach(it) }
        ac!!.start()
    }

    private fun fit(w: Int, h: Int) {
        // The reported size goes to the fullscreen helper so both the normal box and fullscreen
        // can match the video shape.
        fs.videoSize(w, h)
    }

    /**
     * Read by the speed meter's frame lambda, which can run while ac is being replaced.
     */
    private fun currentAc(): AcStreamPlayer? = ac

    // Snapshot loop: polls a still image until the run changes. A stale pull from a mode switch must never clobber a fresh one.
    private fun snapshotLoop(run: Int) {
        // Only the first pull of a run may give up and fall back to live.
        var first = true
        while (run == snapshotRun) {
            // Read once per pass so every branch in that pass sees the same camera.
            val camera = cam
            var bmp: Bitmap? = null
            var reason = ""
            when {
                kind == "onvif" -> {
                    // A missing token or a failed fetch or decode all leave bmp null with the same
                    // reason.
                    token?.let { t -> Onvif.snapshot(nvr.server, t)?.let { b -> bmp = BitmapFactory.decodeByteArray(b, 0, b.size) } }
                    if (bmp == null) reason = L.t(R.string.cannot_capture)
                }

                // Hikvision snapshots use digest auth.
                kind == "hik" -> nvr.get(Hik.snapshotPath(deviceId, 1), auth = Nvr.Auth.DIGEST, binary = true)
                    .let { if (it.ok && it.body.isNotEmpty()) bmp = BitmapFactory.decodeByteArray(it.body, 0, it.body.size) else reason = it.error ?: "HTTP ${it.code}" }

                kind == "enr" -> {
                    // Grabs one frame from the recorder's Sub live stream, which is slower than an
                    // HTTP still, hence the longer pause below.
                    bmp = FrameGrabber.grab(nvr.server, nvr.liveStreamPath(deviceId, 2))
                    if (bmp == null) reason = L.t(R.string.cannot_capture)
                }

                // The direct camera is asked with no authentication; without a camera, kind
                // "camera" falls to the recorder branch.
                kind == "camera" && camera != null -> camera.get(camera.cameraSnapshotPath(), auth = Nvr.Auth.NONE, binary = true)
                    .let { if (it.ok && it.body.isNotEmpty()) bmp = BitmapFactory.decodeByteArray(it.body, 0, it.body.size) else reason = it.error ?: "HTTP ${it.code}" }

                else -> nvr.get(nvr.snapshotPath(deviceId, 1280, 720), binary = true)
                    .let { if (it.ok && it.body.isNotEmpty()) bmp = BitmapFactory.decodeByteArray(it.body, 0, it.body.size) else reason = it.error ?: "HTTP ${it.code}" }
            }
            // A mode switch during the request ends the loop here so an abandoned run never posts
            // a picture.
            if (run != snapshotRun) return
            // For every kind but "nvr" and "enr", a failed first pull counts as no snapshot
            // support: a toast is shown and live starts instead; "nvr" and "enr" keep retrying.
            if (bmp == null && first && kind != "nvr" && kind != "enr") {
                main.post {
                    if (run != snapshotRun) return@post
                    Toast.makeText(this, L.t(R.string.snapshot_unsupported), Toast.LENGTH_LONG).show(); switchTo(
                        "live"
                    )
                }
                return
            }
            first = false
            val b = bmp
            val why = reason
            main.post {
                // Checked again on the main thread because a switch can happen between the post
                // and its run.
                if (run != snapshotRun) return@post
                if (b != null) {
                    image.setImageBitmap(b); status.text = ""; fit(b.width, b.height)
                } else {
                    status.text = L.t(R.string.snapshot_failed, why)
                }
            }
            try {
                // Pauses 3 s after a failure, 2 s between frame grabs for "enr", and 500 ms
                // otherwise, so a steady source gets at most about two pulls a second plus request
                // time.
                Thread.sleep(if (b == null) 3000L else if (kind == "enr") 2000L else 500L)
            } catch (e: InterruptedException) {
                return
            }
        }
    }

    // MARK: PTZ

    // Hold-to-move: press starts it, release stops it (zoom on an NVR without an ONVIF token also sends ZOOMSTOP).
    private fun hold(title: String, action: String): View =
        Ui.button(this, title, false) {}.apply {
            // Returning true consumes every touch, so the empty click handler never runs and press
            // state is set by hand.
            setOnTouchListener { v, e ->
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        v.isPressed = true; ptz(action)
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // A released zoom on an NVR with no ONVIF token sends ZOOMSTOP and then
                        // PANTILTSTOP; every other release sends PANTILTSTOP only.
                        v.isPressed = false; if (action.startsWith(
                                "ZOOM"
                            ) && kind == "nvr" && token == null
                        ) {
                            ptz("ZOOMSTOP"); ptz("PANTILTSTOP")
                        } else ptz("PANTILTSTOP")
                    }
                }; true
            }
        }

    private fun ptz(action: String) {
        // Commands go through ptzQueue in the order pressed; cam and token are read once so one
        // command uses one consistent target.
        ptzQueue.execute {
            val camera = cam
            val t = token
            val result = when {
                // The API follows the kind: "hik", ONVIF on the main token, the direct camera
                // without auth, then the recorder's ONVIF or plain PTZ path.
                kind == "hik" -> Hik.ptz(nvr, deviceId, action, ptzSpeed)
                kind == "onvif" && t != null -> Onvif.ptz(nvr.server, Onvif.mainToken(t), action, ptzSpeed)
                kind == "camera" && camera != null -> camera.get(camera.cameraPtzPath(action, ptzSpeed), Nvr.Auth.NONE)
                else -> if (t != null) nvr.get(nvr.onvifPtzPath(deviceId, t, action, ptzSpeed))
                else nvr.get(nvr.ptzPath(deviceId, action, kind, ptzSpeed))
            }
            main.post {
                // Shows the action with the error, or the HTTP code when there is none, and for a
                // failed request with a body adds up to 120 trimmed characters of it.
                info.text = "PTZ $action → ${
                    result.error ?: "HTTP ${result.code}"
                }" + if (result.ok || result.text.isBlank()) "" else "  ${
                    result.text.trim().take(120)
                }"
            }
        }
    }
}
