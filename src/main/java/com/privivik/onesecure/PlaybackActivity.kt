/*
 * Shows a playback screen for one recorder, Hikvision device or camera SD card, with a video
 * surface above a scrollable timeline and date, time, seek, zoom and capture controls. Timeline
 * scrubbing and zooming load recording tracks per day on background threads and cache them, while
 * a seek or play press goes through playAt, which stops any current stream and starts the one that
 * matches kind. Each start gets a new session token, and async callbacks drop their work once the
 * token has changed. Starting is deferred until the surface exists, and surface loss or leaving
 * the screen stops playback.
 */
package com.privivik.onesecure

import android.app.DatePickerDialog
import android.app.Activity
import android.app.TimePickerDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Remote playback with a timeline. */
class PlaybackActivity : Activity() {
    private lateinit var nvr: Nvr
    private lateinit var timeline: TimelineView
    private lateinit var surface: SurfaceView
    private lateinit var status: TextView
    private lateinit var info: TextView
    /**
     * Holds at most one start action; surfaceCreated takes it and clears it before running it, so
     * it runs once, and a later playAt replaces any unrun one.
     */
    private var pending: (() -> Unit)? = null              // run once the surface is live
    private var surfaceReady = false
    private var deviceId = 1
    private var kind = "nvr"                              // "nvr" | "hik" | "camera"
    private var rtsp: RtspPlayer? = null                  // Hikvision playback
    /**
     * Position and wall time when a Hikvision or SD-card stream began; both are shared by
     * clockTick and the SD-card restart.
     */
    private var rtspStartMs = 0L
    private var rtspWall = 0L                             // system time when playback started
    private var wallClock = false                         // timeline advanced by the wall clock
    /**
     * These streams report no position, so while wallClock is set the timeline is moved by elapsed
     * time. For example, a start at 12:00:00 shows 12:01:30 after 90 s. Ticks keep rescheduling
     * every second during a drag but skip the update.
     */
    private val clockTick = object : Runnable {
        override fun run() {
            if (!wallClock) return
            if (!timeline.dragging) {
                val t = rtspStartMs + (System.currentTimeMillis() - rtspWall)
                timeline.centerMs = t; showPosition(t)
            }
            main.postDelayed(this, 1000)
        }
    }

    private lateinit var frame: android.widget.FrameLayout
    private lateinit var fs: FullScreen
    private lateinit var speed: SpeedMeter
    private lateinit var capture: Capture

    private lateinit var dateBtn: Button
    private lateinit var timeBtn: Button
    private lateinit var playBtn: Button
    /**
     * Token of the running playback, or empty when stopped; async results compare against it.
     */
    @Volatile private var session = ""
    private var player: AcStreamPlayer? = null
    private var playing = false
    /**
     * The screen opens 15 minutes before the time it was created.
     */
    private var positionMs: Long = System.currentTimeMillis() - 15 * 60 * 1000L

    private val main = Handler(Looper.getMainLooper())
    /**
     * Only successful loads are stored, so a failed day is requested again on the next visit;
     * loading stops duplicate requests while one is in flight.
     */
    private val tracks = HashMap<Long, Tracks>()          // day-start ms -> tracks
    private val loading = HashSet<Long>()
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val server = Store.forIntent(this, intent)
        deviceId = intent.getIntExtra("id", 1)
        kind = intent.getStringExtra("kind") ?: "nvr"
        val camName = intent.getStringExtra("name") ?: "Camera $deviceId"

        val root = Ui.page(this, L.t(R.string.playback_title, camName))
        // With no server the activity stays a bare page, so later code must check the lateinit
        // fields before use.
        if (server == null) { root.addView(Ui.label(this, L.t(R.string.no_server))); return }
        nvr = Nvr(server)

        // Video.
        frame = android.widget.FrameLayout(this).apply {
            setBackgroundColor(0xFF000000.toInt())
            // The height is 16:9 of the screen width less 40 dp. For example, a 1080 px width
            // minus 110 px gives 970 * 9 / 16 = 545 px.
            val w = (resources.displayMetrics.widthPixels - Ui.dp(this@PlaybackActivity, 40))
            layoutParams = LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, w * 9 / 16)
        }
        surface = SurfaceView(this).apply {
            holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(h: SurfaceHolder) { surfaceReady = true; val p = pending; pending = null; p?.invoke() }
                override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, hh: Int) {}
                override fun surfaceDestroyed(h: SurfaceHolder) { surfaceReady = false; stop() }
            })
        }
        frame.addView(surface, android.widget.FrameLayout.LayoutParams(-1, -1))
        status = Ui.label(this, "", 14f, false, 0xFFFFFFFF.toInt()).apply { gravity = android.view.Gravity.CENTER }
        frame.addView(status, android.widget.FrameLayout.LayoutParams(-1, -2, android.view.Gravity.CENTER))
        root.addView(frame)

        fs = FullScreen(this, root, frame, listOf(surface))
        speed = SpeedMeter(frame)
        capture = Capture(this, frame, surface, null, camName, "OneSecure")
        // Recording is offered only when the stream is not Hikvision.
        capture.canRecord = { kind != "hik" }
        // Guarded because speed may be queried even when onCreate returned early.
        speed.frames = { if (::nvr.isInitialized) currentAc()?.frames else null }

        // Timeline + controls.
        timeline = TimelineView(this).apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.topMargin = Ui.dp(this@PlaybackActivity, 10) }
            centerMs = positionMs
            // Scrubbing only moves the shown time and loads tracks; playback changes only when
            // onSeek fires.
            onScrub = { ms -> showPosition(ms); ensureVisible() }   // live pan/zoom refresh
            onZoom = { _ -> ensureVisible() }
            onSeek = { ms -> playAt(ms) }
        }
        root.addView(timeline)
        root.addView(Ui.label(this, L.t(R.string.timeline_hint), 12f, false, Ui.MUTED))

        // Zoom steps.
        val zoomRow = row()
        // Zoom out doubles and zoom in halves the current span; the middle button jumps straight
        // to a 24-hour span.
        zoomRow.addView(part(Ui.button(this, L.t(R.string.zoom_out), false) { timeline.zoomTo(timeline.spanMs * 2) }))
        zoomRow.addView(part(Ui.button(this, L.t(R.string.hours_24), false) { timeline.zoomTo(24 * 3_600_000L) }))
        zoomRow.addView(part(Ui.button(this, L.t(R.string.zoom_in), false) { timeline.zoomTo(timeline.spanMs / 2) }))
        root.addView(zoomRow)

        root.addView(Ui.space(this, 8))

        val pickRow = row()
        dateBtn = Ui.button(this, "", false) { pickDate() }
        timeBtn = Ui.button(this, "", false) { pickTime() }
        pickRow.addView(part(dateBtn)); pickRow.addView(part(timeBtn))
        root.addView(pickRow)

        val ctl = row()
        // Both 30 s jumps go through playAt, so a forward jump is clamped to 5 s before now.
        ctl.addView(part(Ui.button(this, L.t(R.string.back_30), false) { playAt(currentMs() - 30_000) }))
        // The same button pauses or plays from the timeline centre, keyed on the playing flag.
        playBtn = Ui.button(this, L.t(R.string.play)) { if (playing) pause() else playAt(currentMs()) }
        ctl.addView(part(playBtn))
        ctl.addView(part(Ui.button(this, L.t(R.string.fwd_30), false) { playAt(currentMs() + 30_000) }))
        root.addView(ctl)

        // Capture: photo and record (record is off for Hikvision).
        val cap = row()
        cap.addView(part(Ui.button(this, L.t(R.string.take_photo), false) { capture.photo() }))
        val recBtn = Ui.button(this, L.t(R.string.record), false) { capture.toggleRecord() }
        capture.recordButton = recBtn
        cap.addView(part(recBtn))
        root.addView(cap)

        root.addView(Ui.space(this, 8))
        info = Ui.label(this, "", 12f, false, Ui.MUTED)
        root.addView(info)

        // Fills the date and time buttons and loads tracks for the opening window before anything
        // plays.
        showPosition(positionMs)
        ensureVisible()
    }

    private fun row() = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    private fun part(v: View) = v.apply {
        layoutParams = LinearLayout.LayoutParams(0, -2, 1f).also {
            it.topMargin = Ui.dp(this@PlaybackActivity, 8)
            it.marginStart = Ui.dp(this@PlaybackActivity, 4); it.marginEnd = Ui.dp(this@PlaybackActivity, 4)
        }
    }

    private fun currentMs() = timeline.centerMs

    private fun showPosition(ms: Long) {
        dateBtn.text = dateFmt.format(Date(ms))
        timeBtn.text = timeFmt.format(Date(ms))
    }

    /** Load tracks for every day in the visible window (zoom-out can cross a midnight). */
    private fun ensureVisible() {
        // The visible window is the centre plus or minus half the span.
        val from = timeline.centerMs - timeline.spanMs / 2
        val to = timeline.centerMs + timeline.spanMs / 2
        var day = TrackParser.dayStart(from)
        var n = 0
        // Each step adds 26 hours to a day start and takes that day's start again, which moves to
        // the next day even across a 23- or 25-hour day. The count caps loads at 8 days per call
        // when zoomed far out.
        while (day <= to && n < 8) { ensureTracks(day); day = TrackParser.dayStart(day + 26 * 3_600_000L); n++ }
    }

    private fun ensureTracks(ms: Long) {
        val day = TrackParser.dayStart(ms)
        // Skips days already cached; loading.add returns false when a request for that day is
        // already running.
        if (tracks.containsKey(day) || !loading.add(day)) return
        val end = day + 24 * 3_600_000L
        val part = 2880
        Thread {
            // Each kind uses its own search; only the recorder path keeps its HTTP result, so a
            // failure message can carry the error or status code.
            val (list, r) = when (kind) {
                "hik" -> Hik.searchDay(nvr, deviceId, day) to null
                "camera" -> SdCard.searchDay(nvr, day) to null
                else -> {
                    val rr = nvr.get("/Media/SearchTrack?deviceid=$deviceId&starttime=$day&endtime=$end&part=$part")
                    (if (rr.ok) TrackParser.parse(rr.text, day, end, part) else null) to rr
                }
            }
            // The results are applied on the main thread, so the cache and the loading set are
            // only changed there.
            main.post {
                loading.remove(day)
                if (list != null) {
                    tracks[day] = list
                    // The timeline gets a copy, so later inserts into the cache don't change the
                    // view's map.
                    timeline.tracks = HashMap(tracks)
                    // An empty day is still cached and shown; only the info line notes the missing
                    // recordings.
                    if (list.records.isEmpty()) info.text = L.t(R.string.no_recordings_day, dateFmt.format(Date(day)))
                } else {
                    info.text = L.t(R.string.tracks_failed) + (r?.let { ": " + (it.error ?: "HTTP ${it.code}") } ?: "")
                }
            }
        }.start()
    }

    private fun pickDate() {
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = currentMs() }
        DatePickerDialog(this, { _, y, m, d ->
            cal.set(y, m, d)
            seekTo(cal.timeInMillis)
        }, cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH), cal.get(java.util.Calendar.DAY_OF_MONTH)).show()
    }

    private fun pickTime() {
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = currentMs() }
        TimePickerDialog(this, { _, h, min ->
            cal.set(java.util.Calendar.HOUR_OF_DAY, h); cal.set(java.util.Calendar.MINUTE, min); cal.set(java.util.Calendar.SECOND, 0)
            seekTo(cal.timeInMillis)
        }, cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE), true).show()
    }

    private fun seekTo(ms: Long) {
        timeline.centerMs = ms
        showPosition(ms)
        ensureTracks(ms)
        playAt(ms)
    }

    // --- Playback ---------------------------------------------------------------

    private fun playAt(ms: Long) {
        // For example, 30 s forward from 10 s before now asks for now + 20 s, which becomes now −
        // 5 s.
        val target = minOf(ms, System.currentTimeMillis() - 5000) // never ahead of "now"
        timeline.centerMs = target
        showPosition(target)
        ensureTracks(target)
        // Ends the previous stream and clears its session before a new token is set, so the old
        // callbacks go quiet.
        stop()
        playing = true
        playBtn.text = L.t(R.string.pause)
        status.text = L.t(R.string.connecting)
        // The token is built from the current time; every callback below captures s and checks it.
        val s = "os" + System.currentTimeMillis()
        session = s
        info.text = "${L.t(R.string.playback)} ${dateFmt.format(Date(target))} ${timeFmt.format(Date(target))}"
        if (kind == "hik") {
            // The playback URL is fetched off the main thread; the player starts only if both the
            // session and this player are still current.
            val start: () -> Unit = {
                val p = RtspPlayer(this, surface, onState = { msg -> status.text = msg },
                    onSize = { w, h -> fit(w, h) })
                rtsp = p
                rtspStartMs = target; rtspWall = System.currentTimeMillis(); wallClock = true
                Thread {
                    val url = Hik.playbackUrlFor(nvr, deviceId, target)
                    main.post { if (session == s && rtsp === p) p.start(url) }
                }.start()
                main.removeCallbacks(clockTick); main.postDelayed(clockTick, 1000)
            }
            // The same deferral is used by all three kinds: start now if the surface exists, else
            // park it in pending.
            if (surfaceReady) start() else pending = start
            return
        }
        if (kind == "camera") {
            val start = { playSd(target, s) }
            if (surfaceReady) start() else pending = start
            return
        }
        // The position callback reports seconds, which are scaled to milliseconds. It is ignored
        // during a drag or once the session has changed.
        val start = {
            val p = AcStreamPlayer(nvr.server,
                nvr.playbackPath(s, deviceId, target),
                surface.holder.surface,
                onState = { st -> main.post { status.text = st } },
                onSize = { w, h -> main.post { fit(w, h) } },
                onTime = { pos ->
                    main.post { if (!timeline.dragging && session == s) { timeline.centerMs = pos * 1000; showPosition(pos * 1000) } }
                },
                pace = true)
            player = p
            capture.attach(p)
            p.start()
            Thread {
                // After a short wait the sync session is set to the target time and then told to
                // play, in that order; an interrupt, or a session ended by then, skips both requests.
                try { Thread.sleep(800) } catch (e: InterruptedException) { return@Thread }
                if (session != s) return@Thread
                nvr.get("/Media/SyncPlayback/setcurrenttime?syncsession=$s&currenttime=$target")
                nvr.get("/Media/SyncPlayback/Play?syncsession=$s")
            }.start()
        }
        if (surfaceReady) start() else pending = start
    }

    /** SD card playback; when the stream ends it restarts from the wall-clock position. */
    private fun playSd(fromMs: Long, s: String) {
        // An end-of-stream repost can arrive after a stop or a new seek, so a stale token ends the
        // restart chain.
        if (session != s) return
        // Each restart resets the wall-clock base, so the timeline keeps counting from the new
        // start.
        rtspStartMs = fromMs; rtspWall = System.currentTimeMillis(); wallClock = true
        main.removeCallbacks(clockTick); main.postDelayed(clockTick, 1000)
        val p = AcStreamPlayer(nvr.server,
            SdCard.framesPath(nvr, fromMs / 1000, SdCard.CHUNK_FRAMES),
            surface.holder.surface,
            onState = { st -> main.post { status.text = st } },
            onSize = { w, h -> main.post { fit(w, h) } },
            pace = true,
            fps = SdCard.FPS,
            onEnd = { main.post { if (session == s) playSd(rtspStartMs + (System.currentTimeMillis() - rtspWall), s) } })
        // Restarts come here without going through stop, so the old player is stopped before it is
        // replaced.
        player?.stop(); player = p
        capture.attach(p)
        p.start()
    }

    private fun pause() {
        stop()
        playBtn.text = L.t(R.string.play)
        status.text = L.t(R.string.paused)
    }

    /**
     * Clears the player, the RTSP player, the clock and the session, so every pending callback
     * sees a stale token.
     */
    private fun stop() {
        playing = false
        player?.stop(); player = null
        rtsp?.stop(); rtsp = null
        wallClock = false; main.removeCallbacks(clockTick)
        val s = session
        // A non-Hikvision session also gets a pause request on the server. The nvr check covers an
        // activity that never got a server.
        if (s.isNotEmpty() && ::nvr.isInitialized && kind != "hik") Thread { nvr.get("/Media/SyncPlayback/Pause?syncsession=$s") }.start()
        session = ""
    }

    private fun fit(w: Int, h: Int) { fs.videoSize(w, h) }
    private fun currentAc(): AcStreamPlayer? = player

    @Deprecated("Back before Android 13")
    @Suppress("DEPRECATION")
    override fun onBackPressed() { if (::fs.isInitialized && fs.on) fs.exit() else super.onBackPressed() }

    override fun onResume() { super.onResume(); if (::speed.isInitialized) speed.start() }
    override fun onPause() { super.onPause(); if (::speed.isInitialized) speed.stop() }

    /**
     * Leaving the screen ends any recording and playback; the playBtn check covers an onCreate
     * that returned early.
     */
    override fun onStop() { super.onStop(); if (::capture.isInitialized) capture.stopRecord(); if (::playBtn.isInitialized) pause() }
}
